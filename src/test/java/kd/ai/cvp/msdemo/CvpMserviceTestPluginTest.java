/*
 * Drives the test form end to end through CvpMserviceExample: each test opens a fresh form, feeds
 * it the same key=value, @file and ok steps the command-line example takes, then inspects tips,
 * shown controls, the resultap text and the taskid field. resultap holds a JSON array of JSON
 * texts, one per answered call, each an object with errorCode and data, and data reports what was
 * sent, so byte counts and names check what the plug-in passed on. Several tests first click ok
 * without a required input to get a tip, then supply it and succeed on the same form.
 */
package kd.ai.cvp.msdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import example.CvpMserviceExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvpMserviceTestPluginTest {

    /**
     * The one tip expected whenever the form rejects a request without a message of its own.
     */
    private static final String SYSTEM_ERROR = "请求失败，系统异常，请查看日志。";

    /**
     * Each test gets its own folder, removed afterwards, so files uploaded in one test never meet
     * another's.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens a new form and applies the steps in order without printing, so each test starts from
     * the state open() leaves.
     */
    private static FormView run(String... steps) throws Exception {
        FormView view = CvpMserviceExample.open();
        for (String step : steps) {
            CvpMserviceExample.step(view, step);
        }
        return view;
    }

    /** The upload step of a new file with that name and content. */
    private String upload(String panel, String name, String content) throws IOException {
        // newFile throws if the name already exists in this test's folder, so one test cannot
        // create two files of one name.
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Yields for example attachmentfield=@/tmp/junit1/scan.JPG, which step() reads back from
        // disk and uploads under the bare file name.
        return panel + "=@" + file.getPath();
    }

    private static List<JSONObject> results(FormView view) {
        // Two-level parse: each array element is itself JSON text, so it is parsed again into an
        // object.
        return JSON.parseArray((String) view.getModel().getValue("resultap"), String.class).stream()
                .map(JSON::parseObject).collect(Collectors.toList());
    }

    /**
     * Asserts exactly one answer with errorCode 0 before returning its data, so a failed call
     * fails here rather than on a missing field later.
     */
    private static JSONObject data(FormView view) {
        List<JSONObject> results = results(view);
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getIntValue("errorCode"));
        return results.get(0).getJSONObject("data");
    }

    private static List<String> shown(FormView view) {
        // Keys whose visibility is true, in the order getVisible() yields them; the list
        // assertions below depend on that order.
        return view.getVisible().entrySet().stream().filter(e -> e.getValue()).map(e -> e.getKey()).collect(Collectors.toList());
    }

    @Test
    public void theFormOpensWithOnlyTheTemplateNumberShown() throws Exception {
        // With no steps only templatenumber is visible, while attachmentfield is present in the
        // map but hidden.
        FormView view = run();
        assertEquals(Collections.singletonList("templatenumber"), shown(view));
        assertFalse(view.getVisible().get("attachmentfield"));
    }

    @Test
    public void choosingAServiceShowsItsFieldsAndClearsTheResult() throws Exception {
        // resultap=old is set first so the test can see that choosing a service clears it to the
        // empty string.
        FormView view = run("resultap=old", "interface_service=OcrClassifierService#singleClassify");
        assertEquals(Arrays.asList("classify", "attachmentfield"), shown(view));
        assertEquals("", view.getModel().getValue("resultap"));
    }

    @Test
    public void thePresetCheckboxOnAnotherServiceTipsAndIsReset() throws Exception {
        // The preset checkbox belongs to one service only; setting it under getAllTieFields gives
        // this tip and turns the box back to false.
        FormView view = run("interface_service=OcrService#getAllTieFields", "checkboxfield=true");
        assertEquals("仅支持注册服务为：“自定义模板+预置模板微服务测试”时使用。", view.getTips().get(0));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checkboxfield"));
    }

    @Test
    public void ocrImageWithThePresetSendsThePresetAndTheDataUrl() throws Exception {
        // Under distinguishOcrImage the box is allowed, and ticking it adds generaltablepreset to
        // the shown controls.
        FormView view = run("interface_service=OcrService#distinguishOcrImage", "checkboxfield=true");
        assertEquals(Arrays.asList("attachmentfield", "generaltablepreset", "checkboxfield"), shown(view));
        CvpMserviceExample.step(view, "generaltablepreset=general_table");
        // The upper-case .JPG still maps to image/jpeg; 7 is the byte length of picture.
        CvpMserviceExample.step(view, upload("attachmentfield", "scan.JPG", "picture"));
        CvpMserviceExample.step(view, "ok");
        JSONObject data = data(view);
        assertEquals("general_table", data.getString("templateNumber"));
        assertEquals("image/jpeg", data.getString("mimeType"));
        assertEquals(7, data.getIntValue("bytes"));
    }

    @Test
    public void ocrImageOfAnUnknownFileTypeShowsATip() throws Exception {
        // A .txt file has no recognised type, so the call ends with the generic tip instead of an
        // answer.
        FormView view = run("interface_service=OcrService#distinguishOcrImage", "templatenumber=T01",
                upload("attachmentfield", "notes.txt", "text"), "ok");
        assertEquals(Collections.singletonList(SYSTEM_ERROR), view.getTips());
    }

    @Test
    public void classifyReadsEveryFileFromTemporaryStorage() throws Exception {
        // classify=5 sets the classification by primary key, but with no files yet ok gives the
        // generic tip.
        FormView view = run("interface_service=OcrClassifierService#singleClassify", "classify=5", "ok");
        assertEquals(Collections.singletonList(SYSTEM_ERROR), view.getTips());
        CvpMserviceExample.step(view, upload("attachmentfield", "a.jpg", "first"));
        CvpMserviceExample.step(view, upload("attachmentfield", "b.png", "second"));
        CvpMserviceExample.step(view, "ok");
        // Two files give two answers in upload order; the second is b.png with the six bytes of
        // second.
        List<JSONObject> results = results(view);
        assertEquals(2, results.size());
        assertEquals(0, results.get(1).getIntValue("errorCode"));
        assertEquals("b.png", results.get(1).getJSONObject("data").getString("fileName"));
        assertEquals(6, results.get(1).getJSONObject("data").getIntValue("bytes"));
    }

    @Test
    public void templateFieldsAreAskedForByNumber() throws Exception {
        // Both the business object and the template number are set; only the echoed number, T01,
        // is checked.
        FormView view = run("interface_service=OcrTemplateFiledsService#getFiledInfoByNumber", "businessobject=bo1", "templatenumber=T01", "ok");
        assertEquals("T01", data(view).getString("templateNumber"));
    }

    @Test
    public void theLicenceCheckIsRefused() throws Exception {
        FormView view = run("interface_service=OcrService#checkCVPLicense", "ok");
        // Any nonzero errorCode counts as the refusal; the exact code is not fixed.
        assertTrue(results(view).get(0).getIntValue("errorCode") != 0);
    }

    @Test
    public void aisIsNotUsable() throws Exception {
        FormView view = run("interface_service=AisEntityService#validAisUsable", "ok");
        // This service answers a bare boolean, so resultap is [false] with no errorCode wrapper
        // and results() would not apply.
        assertEquals("[false]", view.getModel().getValue("resultap"));
    }

    @Test
    public void redClauseNeedsItsText() throws Exception {
        // Without redstr the call fails; once set, the answer echoes the clause and the eight
        // bytes of contract.
        FormView view = run("interface_service=OcrService#getContractRedClauseAlter", upload("attachmentfield", "c.pdf", "contract"), "ok");
        assertEquals(Collections.singletonList(SYSTEM_ERROR), view.getTips());
        CvpMserviceExample.step(view, "redstr=不得转让");
        CvpMserviceExample.step(view, "ok");
        assertEquals("不得转让", data(view).getString("redClause"));
        assertEquals(8, data(view).getIntValue("bytes"));
    }

    @Test
    public void tieFieldsAreAskedForByTheChosenPlans() throws Exception {
        // multieplan=A1,B2 becomes two plan rows, and the answer lists their numbers in that
        // order.
        FormView view = run("interface_service=OcrService#getAllTieFields", "multieplan=A1,B2", "ok");
        assertEquals(Arrays.asList("A1", "B2"), data(view).getJSONArray("planNumbers").toJavaList(String.class));
    }

    @Test
    public void variablesSiteIsAskedForWithTheExtractText() throws Exception {
        // exparam_tag supplies the text, and the answer echoes it under text.
        FormView view = run("interface_service=OcrService#extractVariablesSite", "exparam_tag=甲方", "ok");
        assertEquals("甲方", data(view).getString("text"));
    }

    @Test
    public void aTieTaskNeedsABillIdAndCanThenBeQueried() throws Exception {
        // A tie task without billid gets the generic tip; after billid=B1 the answer's task id is
        // also written to the taskid field.
        FormView view = run("interface_service=OcrService#createTieTask", upload("attachmentfield", "t.pdf", "tie"), "multieplan=A1", "ok");
        assertEquals(Collections.singletonList(SYSTEM_ERROR), view.getTips());
        CvpMserviceExample.step(view, "billid=B1");
        CvpMserviceExample.step(view, "ok");
        String taskId = data(view).getString("taskId");
        assertEquals(taskId, view.getModel().getValue("taskid"));
        // taskid survives the change of service, so the query reuses it and the answer carries the
        // bill id given at creation.
        CvpMserviceExample.step(view, "interface_service=OcrService#queryTieTaskResult");
        CvpMserviceExample.step(view, "ok");
        assertEquals("B1", data(view).getString("billId"));
    }

    @Test
    public void aTdaTaskNeedsACompareFileAndCanThenBeQueried() throws Exception {
        // Only the base file is given, so the form asks for a compare file and stores no task id.
        FormView view = run("interface_service=OcrService#createTdaTask", upload("attachmentfield", "base.docx", "base"), "ok");
        assertEquals(Collections.singletonList("请上传比对文件。"), view.getTips());
        assertNull(view.getModel().getValue("taskid"));
        // The compare file goes to a second panel, attachmentpanelap; 7 is the byte length of
        // compare.
        CvpMserviceExample.step(view, upload("attachmentpanelap", "compare.docx", "compare"));
        CvpMserviceExample.step(view, "ok");
        CvpMserviceExample.step(view, "interface_service=OcrService#queryTdaTaskResult");
        CvpMserviceExample.step(view, "ok");
        assertEquals(7, data(view).getIntValue("compareBytes"));
    }

    @Test
    public void aQueryWithoutTaskIdShowsATip() throws Exception {
        // On a new form taskid is null, so the query stops with its own tip rather than the
        // generic one.
        FormView view = run("interface_service=OcrService#queryComplexDocExtractInfo", "ok");
        assertEquals(Collections.singletonList("任务id为空，请求失败。"), view.getTips());
    }

    @Test
    public void complexExtractionSavesARunningTaskThatCanBeQueried() throws Exception {
        // biztaskid=7 is set but no callback, so the saved history row stores the text null in
        // callback.
        FormView view = run("interface_service=OcrService#complexDocExtract", upload("attachmentfield", "d.pdf", "document"), "biztaskid=7", "ok");
        String taskId = (String) view.getModel().getValue("taskid");
        // The history row is found by the task id the form shows, and it starts as running.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "id", new QFilter[]{new QFilter("taskid", "=", taskId)});
        assertEquals("running", row.getString("extractstatus"));
        assertEquals("null", row.getString("callback"));
        CvpMserviceExample.step(view, "interface_service=OcrService#queryComplexDocExtractInfo");
        CvpMserviceExample.step(view, "ok");
        // A query made at once still reports running.
        assertEquals("running", data(view).getString("status"));
    }

    @Test
    public void anUnknownServiceShowsATip() throws Exception {
        // An unknown method of a known service gets its own tip.
        FormView view = run("interface_service=OcrService#unknown", "ok");
        assertEquals(Collections.singletonList("未知处理，请联系管理员处理。"), view.getTips());
        // A fresh form with no service chosen at all gets the generic tip instead.
        assertEquals(Collections.singletonList(SYSTEM_ERROR), run("ok").getTips());
    }
}
