/*
 * Reports each service call to the algorithm service's license endpoint without making the caller
 * wait. The caller's request context is taken before the hand-off and passed with the task, so the
 * worker knows the tenant. The outcome is only logged: a nonzero errorCode or any exception never
 * reaches the caller.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 许可核销
 */
public class LicenseUtils {

    private static final Log logger = LogFactory.getLog(LicenseUtils.class);

    /**
     * One worker thread, so reports queue behind a slow call instead of running side by side.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-license", 1);

    private LicenseUtils() {
    }

    /**
     * 异步向算法服务上报一次调用；被拒绝或失败只记日志，不抛出
     */
    public static void ensureCallNumToAlgoAsync(boolean success, String taskId, SourceTypeEnum sourceType) {
        // Taken on the calling thread and handed to execute with the task, so the worker reads
        // this request's tenant code.
        RequestContext rc = RequestContext.get();
        threadPool.execute(() -> {
            try {
                JSONObject param = new JSONObject();
                param.put("success", success);
                param.put("taskId", taskId);
                param.put("sourceType", sourceType.getValue());
                param.put("tenantCode", rc.getTenantCode());
                // Blocks only the worker thread; a non-2xx status throws from
                // OcrHttpClientUtils.execute into the catch below.
                String answer = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/ensureCallNum",
                        new StringEntity(param.toJSONString(), ContentType.APPLICATION_JSON));
                AlgoResultData result = JSON.parseObject(answer, AlgoResultData.class);
                // A refusal is logged with the full answer text so the reason the service gave can
                // be read later.
                if (result.getErrorCode() != 0) {
                    logger.error("许可核销被拒绝，taskId:{}，返回：{}", taskId, answer);
                }
            } catch (Exception e) {
                // Logged with the exception so the stack is kept; nothing is rethrown, since the
                // caller has already returned.
                logger.error("许可核销失败，taskId:{}", taskId, e);
            }
        }, rc);
    }
}
