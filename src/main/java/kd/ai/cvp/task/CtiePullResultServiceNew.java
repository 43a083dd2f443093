/*
 * Polls the remote complex-document extraction service for tasks whose cvp_ctie_history rows are
 * running, and writes their progress or final outcome back. executeQuery is the trigger: if
 * running rows exist and the queryAllowed flag can be flipped from true to false, it hands a
 * ComplexTaskCallBackService to a one-thread pool. The worker takes a distributed lock keyed by
 * tenant and account. It then loops through doReqAlgoResult, dealDoneList and dealRunningList,
 * sleeping two seconds between rounds, until no running rows remain. Finished tasks get their
 * images rewritten, licence usage recorded on success and the caller's callback invoked, and the
 * flag is set back to true when the worker ends.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.ie.CtiePullResultVO;
import kd.ai.cvp.entity.ie.CtieRequestVO;
import kd.ai.cvp.entity.ie.CtieResponse;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.HtmlImage;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 复杂文档提取 - 查询结果
 */
public class CtiePullResultServiceNew {

    private CtiePullResultServiceNew() {

    }

    private static Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);

    // 本地单开执行器：ints = 1
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-ctieUpdate", 1);

    /**
     * Node-local gate: executeQuery flips it from true to false before submitting, and the worker
     * flips it back when it finishes or fails, so triggers that arrive while a worker is alive
     * submit nothing.
     */
    private static volatile AtomicBoolean queryAllowed = new AtomicBoolean(true);// 是否允许执行查询任务

    /**
     * Milliseconds passed to tryLock, so a worker waits up to ten seconds for another node holding
     * the same tenant lock.
     */
    private static final long LOCK_WAIT_TIME = 10000;// 10s

    private static final String DLOCK_KEY_QUERY = "cvp_updateCtieTask_";

    private static final String RUNNING_STATE = "running";

    /**
     * Returns right after submitting; the polling itself runs on the pool thread.
     */
    public static void executeQuery(RequestContext rc) {
        boolean taken = false;
        try {
            logger.info("查询复杂文档提取结果开始 ai-cvp-pool-ctieUpdate");
            // Cheap pre-check: with no running rows, no worker is submitted and the flag is left
            // untouched.
            DynamicObject[] ctieObjArr = queryDBForRunningTasks();
            if (ctieObjArr != null && ctieObjArr.length > 0) {
                // 加锁，避免多个未结束的线程同时启动（或者前一个还没执行完后一个又开始执行了）
                if (queryAllowed.compareAndSet(true, false)) {
                    taken = true;
                    logger.info("准备执行复杂文档提取任务结果拉取。");
                    ComplexTaskCallBackService service = new ComplexTaskCallBackService();
                    threadPool.execute(service, rc);
                } else {
                    logger.info("复杂文档提取查询任务正在运行中，不需要再次触发...");
                }
            } else {
                logger.info("未查询到的需要拉取结果的复杂文档提取任务，结束执行。");
            }
        } catch (Exception e) {
            logger.error("cvp-视觉识别服务-查询复杂文档提取结果-任务启动失败 ai-cvp-pool-ctieUpdate 执行器，异常信息：{}", e.getMessage());
            // Without this reset a failed submission would leave the flag false and no later
            // trigger would ever start a worker. A flag taken by a running worker stays with it.
            if (taken) {
                queryAllowed.compareAndSet(false, true); //给锁加上对外提供使用的权力
            }
        }

    }



    private static DynamicObject[] queryDBForRunningTasks() {
        // 查询状态为running的复杂文档提取任务
        QFilter runningFilter = new QFilter("extractstatus", "=", RUNNING_STATE);
        // Loads only id, taskid and extractstatus, because the rows are used just for their task
        // ids and to decide whether polling continues.
        return BusinessDataServiceHelper.load("cvp_ctie_history", "id,taskid,extractstatus", new QFilter[] {runningFilter});
    }

    static public class ComplexTaskCallBackService implements Runnable {

        @Override
        public void run() {
            try {
                RequestContext rc = RequestContext.get();
                // 获取锁key: 租户ID + 账套ID;
                String lockKey = DLOCK_KEY_QUERY.concat(rc.getTenantCode()).concat("_").concat(rc.getAccountId());
                DLock lock = getLock(lockKey);
                try {
                    // If the lock isn't obtained within LOCK_WAIT_TIME, doQuery is skipped and the
                    // finally block still resets the flag.
                    if (lock.tryLock(LOCK_WAIT_TIME)) {
                        doQuery(); // 执行后续业务.
                    }
                } finally {
                    logger.info("cvp-视觉识别服务-查询复杂文档结束，释放分布式锁。");
                    // Resetting here, on every exit from the locked section, reopens executeQuery
                    // for the next trigger.
                    queryAllowed.compareAndSet(false, true);
                    lock.unlock(); // 解锁
                }
            } catch (Exception e) {
                logger.error("复杂文档结果拉取服务执行异常", e);
                // 异常的情况下打开开关允许再次执行任务，否则会导致任务挂住，后续不再执行。
                queryAllowed.compareAndSet(false, true);
            }
        }

        private static DLock getLock(String lockKey) {
            DLock lock = DLock.create(lockKey, String.format("锁:%s,复杂文档提取任务更新锁", lockKey));
            lock.fastMode();
            return lock;
        }

        private static DynamicObject queryDBForUpdate(String taskId) {
            QFilter qFilter = new QFilter("taskid", "=", taskId);
            // Loads the fields that doDealOneTask and dealRunningList set, so the object they save
            // carries them.
            return BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "id,taskid,extractstatus,progressinfo,callback,callbackresult,layoutdata_tag,pageinfo_tag,modifytime", new QFilter[] {qFilter});
        }


        /**
         * Runs until the database has no running rows. Each round fetches results for all running
         * task ids in one request, saves finished tasks with their final data and running ones
         * with new progress, then sleeps two seconds and re-queries. An exception in a round is
         * logged and the round is repeated after the sleep, so a temporary service error doesn't
         * end polling.
         */
        private static void doQuery() {
            // 查询数据库中running的复杂文档数据
            DynamicObject[] runningTaskArr = null;
            do {
                try {
                    runningTaskArr = queryDBForRunningTasks();
                    if (runningTaskArr != null && runningTaskArr.length > 0) {
                        List<Long> taskIds = Arrays.stream(runningTaskArr)
                                .map(obj -> obj.getLong("taskid")).collect(Collectors.toList());
                        List<CtieResultVO> resultList = doReqAlgoResult(taskIds);
                        // 按状态区分已结束和运行中的任务
                        List<CtieResultVO> doneList = resultList.stream().filter(result -> !result.getStatus().equals(RUNNING_STATE)).collect(Collectors.toList());
                        List<CtieResultVO> runningList = resultList.stream().filter(result -> result.getStatus().equals(RUNNING_STATE)).collect(Collectors.toList());
                        // Finished tasks are saved with their new status, so their rows leave the
                        // running state and the re-query at the end of the loop no longer returns
                        // them.
                        dealDoneList(doneList);
                        dealRunningList(runningList);
                    }
                } catch (Throwable e) {
                    logger.error("查询异常，等待下次执行", e);
                }
                // 每次查询后睡眠2秒钟
                waitForNextQuery();
                runningTaskArr = queryDBForRunningTasks(); // 再次判断任务的状态
            } while (runningTaskArr != null && runningTaskArr.length > 0);
            // 没任务后才可以结束了
        }



        private static void waitForNextQuery() {
            try {
                // 睡眠2秒，继续进行下一次查询任务
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                logger.error("等待被打断,继续进行", e);
                // Restores the interrupt flag; polling goes on anyway, since the loop ends only
                // when no running rows remain.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Updates only progressinfo for tasks still running; rows that can't be loaded are
         * skipped, and all rows that were found are saved in one batch.
         */
        private static void dealRunningList(List<CtieResultVO> runningList) {
            if (!runningList.isEmpty()) {
                List<DynamicObject> dobjs = new ArrayList<>();
                runningList.forEach(run -> {
                    String taskId = run.getTaskId();
                    TdaUtils.refreshCache(taskId);
                    String progress = run.getProgress();

                    DynamicObject ctieHistoryTaskObj = queryDBForUpdate(taskId);
                    if (ctieHistoryTaskObj != null) {
                        ctieHistoryTaskObj.set("progressinfo", progress);
                        dobjs.add(ctieHistoryTaskObj);
                    }
                });
                if (!dobjs.isEmpty()) {
                    SaveServiceHelper.update(dobjs.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * Tasks whose processing failed come back null and are left out of the batch, so their
         * rows stay running and are retried in the next round.
         */
        private static void dealDoneList(List<CtieResultVO> doneList) {
            if (!doneList.isEmpty()) {
                List<DynamicObject> objs = new ArrayList<>();
                for (CtieResultVO ctieResultVO : doneList) {
                    DynamicObject doneObj = doDealOneTask(ctieResultVO);
                    if (doneObj != null) {
                        objs.add(doneObj);
                    }
                }
                if (!objs.isEmpty()) {
                    SaveServiceHelper.update(objs.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * Builds the updated history row for one finished task: the status, a progress message
         * chosen by status, serialized layout and page info after image rewriting, the callback
         * outcome and a millisecond timestamp. Returns null on any exception, which leaves the row
         * unsaved.
         */
        private static DynamicObject doDealOneTask(CtieResultVO ctieResultVO) {
            String taskId = ctieResultVO.getTaskId();
            try {
                DynamicObject ctieHistoryTaskObj = queryDBForUpdate(taskId);
                // 回调
                String callback = ctieHistoryTaskObj.getString("callback");
                // 更新原始数据
                // 获取最新状态
                String status = ctieResultVO.getStatus();

                ctieHistoryTaskObj.set("extractstatus", status);

                // 获取最新的提示信息
                String progressInfo;

                // success and cancel get fixed messages; any other finished status keeps the
                // service's progress text, or a generic failure message when that text is empty.
                switch (status) {
                    case "success":
                        progressInfo = "复杂文档提取完成";
                        break;
                    case "cancel":
                        progressInfo = "取消任务";
                        break;
                    default:
                        progressInfo = ctieResultVO.getProgress();
                        logger.info("调度返回结果提示:{}", progressInfo);
                        if (StringUtils.isEmpty(progressInfo)) {
                            progressInfo = "提取失败，请联系管理员处理。";
                        } else {
                            progressInfo = progressInfo.length() > 200 ? progressInfo.substring(0, 199) : progressInfo;
                        }
                        break;
                }

                ctieHistoryTaskObj.set("progressinfo", progressInfo);

                // The service returns task ids as strings; the id is parsed to long for the
                // licence record and the log in doAfterReq.
                long taskIdLong = Long.parseLong(taskId);
                CtieResultVO result = doAfterReq(ctieResultVO, taskIdLong);
                ctieHistoryTaskObj.set("layoutdata_tag", JSON.toJSONString(result.getLayoutData()));
                ctieHistoryTaskObj.set("pageinfo_tag", JSON.toJSONString(result.getPageInfo()));
                // 回调
                boolean recallResult = false;
                // A callback stored as the literal text null is treated as absent, which leaves
                // callbackresult false.
                if (StringUtils.isNotEmpty(callback) && !"null".equals(callback)) {
                    CtiePullResultVO ctiePullResultVO = JSON.parseObject(callback, CtiePullResultVO.class);
                    recallResult = recallService(ctiePullResultVO, JSON.toJSONString(result));
                    logger.info("回调结束,任务：{},回调结果：{}", taskId, recallResult);
                }
                // Stored as the text true or false.
                ctieHistoryTaskObj.set("callbackresult", recallResult + "");
                ctieHistoryTaskObj.set("modifytime", System.currentTimeMillis());
                return ctieHistoryTaskObj;
            } catch (Exception e) {
                logger.error("处理任务{}异常，等待下次继续处理。", taskId, e);
            }
            return null;
        }



        // 回调，失败时最多重试3次
        private static boolean recallService(CtiePullResultVO ctiePullResultVO, String result) {
            // Three failures in a row end the loop after the third call, because count reaches 3,
            // and the method returns false; a success on any attempt returns true at once. The
            // whole result, serialized to JSON, is the only argument passed to the callback
            // method.
            String bizCloudId = ctiePullResultVO.getBizCloudId();
            String bizAppId = ctiePullResultVO.getBizAppId();
            String bizCallBackService = ctiePullResultVO.getBizCallBackService();
            String bizCallBackMethod = ctiePullResultVO.getBizCallBackMethod();
            int count = 0;
            boolean recallFlag = false;
            boolean recallResult = false;
            do {
                try {
                    DispatchServiceHelper.invokeBizService(bizCloudId, bizAppId, bizCallBackService, bizCallBackMethod, new Object[] {result});
                    recallResult = true;
                    recallFlag = false;
                } catch (Exception e) {
                    recallFlag = true;
                    count++;
                    logger.error("回调异常,重试回调第{}次", count, e);
                }
            } while (recallFlag && count < 3);
            return recallResult;
        }


    }


    /**
     * Rewrites image names in the layout data in place and, for a success status (compared
     * case-insensitively), records licence usage for the task under COMPLEX_DOC_EXTRACT. Called
     * once per finished task from doDealOneTask; an exception from the image step propagates, so
     * that task is retried in the next round.
     */
    public static CtieResultVO doAfterReq(CtieResultVO resultVO, long taskId) throws Exception {
        List<DocTotalRecLayoutDataVO> layoutData = resultVO.getLayoutData();
        uploadImages(layoutData);
        resultVO.setLayoutData(layoutData);

        if ("success".equalsIgnoreCase(resultVO.getStatus())) {
            logger.info("核销许可：taskId:{}", taskId);
            LicenseUtils.ensureCallNumToAlgoAsync(true, String.valueOf(taskId), SourceTypeEnum.COMPLEX_DOC_EXTRACT);
            logger.info("核销完毕。。。taskId:{}", taskId);
        }
        return resultVO;
    }


    /**
     * Each image name returned by the algorithm service is replaced with the URL produced by
     * CommonUtil.getPicFromAlgoForCosmicTempUrl; null or empty lists at either level are skipped.
     */
    private static void uploadImages(List<DocTotalRecLayoutDataVO> layoutData) throws Exception {
        if (layoutData != null && !layoutData.isEmpty()) {
            for (DocTotalRecLayoutDataVO layoutDatum : layoutData) {
                List<HtmlImage> images = layoutDatum.getImages();
                if (images != null && !images.isEmpty()) {
                    for (HtmlImage image : images) {
                        String imageName = image.getImageName();
                        String cosmicTempUrl = CommonUtil.getPicFromAlgoForCosmicTempUrl(imageName);
                        image.setImageName(cosmicTempUrl);
                    }
                }
            }
        }
    }

    /**
     * Posts all task ids in one JSON request to the extraction result endpoint, tagged with source
     * type cvp and the current tenant code and name. A non-zero errorCode in the response raises
     * KDBizException, which doQuery catches, so the whole round is retried after its sleep.
     */
    public static List<CtieResultVO>  doReqAlgoResult(List<Long> taskIds) throws Exception {
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        String sourceType = "cvp";
        CtieRequestVO ctieRequestVO = new CtieRequestVO();
        ctieRequestVO.setTaskIds(taskIds);
        ctieRequestVO.setSourceType(sourceType);
        ctieRequestVO.setTenantCode(tenantCode);
        ctieRequestVO.setTenantName(tenantName);
        StringEntity paramStr = new StringEntity(JSON.toJSONString(ctieRequestVO), ContentType.APPLICATION_JSON);
        paramStr.setContentEncoding("UTF-8");
        String uri = "/vrsp/complexTie/queryComplexExtractResult";
        logger.info("请求任务{}，{},开始", JSON.toJSONString(taskIds), uri);
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost(uri, paramStr);
        logger.info("请求任务{}，{},结束", JSON.toJSONString(taskIds), uri);
        CtieResponse response = JSON.parseObject(resultQuery, CtieResponse.class);
        int errorCode = response.getErrorCode();
        if (errorCode != 0) {
            throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("查询失败，任务返回异常", "OcrServiceImpl_202", "ai-cvp-mservice", new Object[0])));
        }
        return response.getData();
    }
}
