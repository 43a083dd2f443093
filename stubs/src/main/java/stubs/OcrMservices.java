/*
 * Stand-in of the OCR microservices, which can't be had here, registered with
 * DispatchServiceHelper under their interface names. Each answer is a JSON text
 * {errorCode, description, data} computed from its input. checkCVPLicense stands for a licence
 * server and always refuses; validAisUsable is always false.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.pdfbox.io.IOUtils;

public final class OcrMservices {

    private static final AtomicLong IDS = new AtomicLong(500);

    private OcrMservices() {
    }

    public static void register() {
        DispatchServiceHelper.register("OcrClassifierService", new OcrClassifierService());
        DispatchServiceHelper.register("OcrService", new OcrService());
        DispatchServiceHelper.register("OcrTemplateFiledsService", new OcrTemplateFiledsService());
        DispatchServiceHelper.register("AisEntityService", new AisEntityService());
    }

    private static String answer(int errorCode, String description, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", errorCode);
        answer.put("description", description);
        answer.put("data", data);
        return answer.toJSONString();
    }

    private static String ok(Object data) {
        return answer(0, "success", data);
    }

    private static String notFound(String what) {
        return answer(404, "not found: " + what, null);
    }

    /** Pairs of key and value, in order. */
    private static JSONObject of(Object... pairs) {
        JSONObject data = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /** The file at an attachment path or a temporary URL; null when neither store holds it. */
    private static byte[] read(String path) throws IOException {
        for (FileService store : new FileService[]{FileServiceFactory.getAttachmentFileService(), CacheFactory.getCommonCacheFactory().getTempFileCache()}) {
            try (InputStream in = store.getInputStream(path)) {
                return IOUtils.toByteArray(in);
            } catch (KDBizException absent) {
                // 在另一个库中查找
            }
        }
        return null;
    }

    public static class OcrClassifierService {

        public String singleClassify(String businessObject, long classifyId, String fileName, String fileType,
                                     long fileSize, String path, String storageType) throws IOException {
            byte[] file = read(path);
            return file == null ? notFound(path) : ok(of("classifyId", classifyId, "fileName", fileName, "bytes", file.length));
        }
    }

    public static class OcrTemplateFiledsService {

        public String getFiledInfoByNumber(String businessObject, String templateNumber) {
            return ok(of("businessObject", businessObject, "templateNumber", templateNumber));
        }
    }

    public static class AisEntityService {

        public boolean validAisUsable() {
            return false;
        }
    }

    public static class OcrService {

        private final Map<String, JSONObject> tieTasks = new ConcurrentHashMap<>();

        private final Map<String, JSONObject> tdaTasks = new ConcurrentHashMap<>();

        /** Takes a data URL: data:<mime type>;base64,<bytes>. */
        public String distinguishOcrImage(String businessObject, String templateNumber, String dataUrl) {
            String mimeType = dataUrl.substring("data:".length(), dataUrl.indexOf(';'));
            int bytes = Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1)).length;
            return ok(of("templateNumber", templateNumber, "mimeType", mimeType, "bytes", bytes));
        }

        public String checkCVPLicense() {
            return answer(403, "licence refused: no valid licence", null);
        }

        public String getContractRedClauseAlter(String docPath, String redClause) throws IOException {
            byte[] doc = read(docPath);
            return doc == null ? notFound(docPath) : ok(of("bytes", doc.length, "redClause", redClause));
        }

        public String getAllTieFields(String planNumbers) {
            return ok(of("planNumbers", planNumbers.isEmpty() ? Collections.emptyList() : Arrays.asList(planNumbers.split(","))));
        }

        public String extractVariablesSite(String text) {
            return ok(of("text", text));
        }

        public String createTieTask(String path, String pageList, String planNumber, String businessObject, String billId) throws IOException {
            byte[] file = read(path);
            return file == null ? notFound(path) : createTask(tieTasks, of("bytes", file.length, "pageList", pageList,
                    "planNumber", planNumber, "businessObject", businessObject, "billId", billId));
        }

        public String queryTieTaskResult(String taskId) {
            return queryTask(tieTasks, taskId);
        }

        public String createTdaTask(String basePath, String comparePath, String planNumber, String billId) throws IOException {
            byte[] base = read(basePath);
            byte[] compare = read(comparePath);
            if (base == null || compare == null) {
                return notFound(base == null ? basePath : comparePath);
            }
            return createTask(tdaTasks, of("baseBytes", base.length, "compareBytes", compare.length,
                    "planNumber", planNumber, "billId", billId));
        }

        public String queryTdaTaskResult(String taskId) {
            return queryTask(tdaTasks, taskId);
        }

        private static String createTask(Map<String, JSONObject> tasks, JSONObject inputs) {
            String taskId = String.valueOf(IDS.incrementAndGet());
            JSONObject task = of("taskId", taskId, "status", "success");
            task.putAll(inputs);
            tasks.put(taskId, task);
            return ok(of("taskId", taskId));
        }

        private static String queryTask(Map<String, JSONObject> tasks, String taskId) {
            JSONObject task = tasks.get(taskId);
            return task == null ? notFound("task " + taskId) : ok(task);
        }

        /** Creates the task on the algorithm server and saves its cvp_ctie_history row, running. */
        public String complexDocExtract(String bizTaskId, String path, boolean extractTable, boolean extractImageInDoc,
                                        String tableOutType, JSONObject callBackInfo) throws IOException {
            byte[] doc = read(path);
            if (doc == null) {
                return notFound(path);
            }
            long taskId = AlgoServer.createTask(doc);
            DynamicObject row = new DynamicObject("cvp_ctie_history");
            row.set("taskid", taskId);
            row.set("biztaskid", bizTaskId);
            row.set("extractstatus", "running");
            row.set("callback", JSON.toJSONString(callBackInfo));
            SaveServiceHelper.save(new DynamicObject[]{row});
            return ok(taskId);
        }

        public String queryComplexDocExtractInfo(String taskId) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "extractstatus,progressinfo,layoutdata_tag,pageinfo_tag",
                    new QFilter[]{new QFilter("taskid", "=", taskId)});
            return row == null ? notFound("task " + taskId) : ok(of("status", row.get("extractstatus"), "progress", row.get("progressinfo"),
                    "layoutData", JSON.parse(row.getString("layoutdata_tag")), "pageInfo", JSON.parse(row.getString("pageinfo_tag"))));
        }
    }
}
