/*
 * Checks one pull over three running history rows: a task made through the form with a working
 * callback, one whose callback throws, and a row for task 42 that only the database holds. After
 * CvpMserviceExample.pull waits for the rows to leave running, the first must be success with
 * image names rewritten to temporary URLs that also reach its callback, the unknown task must be
 * failed, and both failing callbacks recorded as false.
 */
package kd.ai.cvp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import example.CvpMserviceExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

public class CtiePullResultServiceNewTest {

    /** Creates the task through the test form, with a callback to that service, and returns its id. */
    private static String extract(String callbackService) throws Exception {
        // Each call opens its own form, so the two extract calls below create two separate tasks.
        FormView view = CvpMserviceExample.open();
        CvpMserviceExample.step(view, "interface_service=OcrService#complexDocExtract");
        AttachmentPanel panel = view.getControl("attachmentfield");
        // Uploads the bytes straight to the panel instead of through a file on disk.
        panel.upload("doc.pdf", "document".getBytes("UTF-8"));
        // The callback value is JSON with the four CtiePullResultVO field names; the method is
        // always receive on the named service.
        CvpMserviceExample.step(view, "callback={\"bizCloudId\":\"cvp\",\"bizAppId\":\"cvp\",\"bizCallBackService\":\""
                + callbackService + "\",\"bizCallBackMethod\":\"receive\"}");
        CvpMserviceExample.step(view, "ok");
        return (String) view.getModel().getValue("taskid");
    }

    private static DynamicObject row(DynamicObject[] rows, String taskId) {
        for (DynamicObject row : rows) {
            // Compares taskid as text, so the Long 42 saved below matches the string 42.
            if (taskId.equals(row.getString("taskid"))) {
                return row;
            }
        }
        throw new AssertionError("no row of task " + taskId);
    }

    @Test
    public void thePullEndsEveryRunningTaskAndCallsBack() throws Exception {
        // Callbacks may run on another thread than the test, hence a thread-safe list and counter
        // for what they record.
        List<String> received = new CopyOnWriteArrayList<>();
        AtomicInteger failingCalls = new AtomicInteger();
        DispatchServiceHelper.register("TestReceiver", new Object() {
            public void receive(String result) {
                received.add(result);
            }
        });
        // Always throws, so the test can count how often a failing callback is tried.
        DispatchServiceHelper.register("FailingReceiver", new Object() {
            public void receive(String result) {
                failingCalls.incrementAndGet();
                throw new IllegalStateException("receiver down");
            }
        });
        String done = extract("TestReceiver");
        String failingCallback = extract("FailingReceiver");
        // Saved directly with an id the algorithm server never issued, to see how the pull ends a
        // task it cannot find.
        DynamicObject unknown = new DynamicObject("cvp_ctie_history");
        unknown.set("taskid", 42L);
        unknown.set("extractstatus", "running");
        unknown.set("callback", "null");
        SaveServiceHelper.save(new DynamicObject[]{unknown});

        // Returns only after no row is running or about 60 seconds have passed.
        DynamicObject[] rows = CvpMserviceExample.pull();

        DynamicObject doneRow = row(rows, done);
        assertEquals("success", doneRow.getString("extractstatus"));
        assertEquals("复杂文档提取完成", doneRow.getString("progressinfo"));
        String imageUrl = JSON.parseArray(doneRow.getString("layoutdata_tag")).getJSONObject(0)
                .getJSONArray("images").getJSONObject(0).getString("imageName");
        // The image name now starts with tempfile/, so it was replaced by a URL from the temporary
        // file cache.
        assertTrue(imageUrl, imageUrl.startsWith("tempfile/"));
        assertEquals("true", doneRow.getString("callbackresult"));
        assertEquals(1, received.size());
        // The callback text carries the rewritten URL, not the name the algorithm server gave.
        assertTrue(received.get(0).contains(imageUrl));

        DynamicObject unknownRow = row(rows, "42");
        assertEquals("failed", unknownRow.getString("extractstatus"));
        assertEquals("task 42 is not held by the algorithm server", unknownRow.getString("progressinfo"));
        // A task that could not be found gets no successful callback, so callbackresult is false.
        assertEquals("false", unknownRow.getString("callbackresult"));

        assertEquals("false", row(rows, failingCallback).getString("callbackresult"));
        // The failing receiver is called three times for its one task before callbackresult is set
        // to false.
        assertEquals(3, failingCalls.get());
    }
}
