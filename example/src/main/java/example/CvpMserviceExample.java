package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventObject;

import kd.ai.cvp.msdemo.CvpMserviceTestPlugin;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import stubs.AlgoServer;
import stubs.OcrMservices;

/**
 * Plays the host: opens the test form with the real plug-in, then takes its arguments in order and
 * prints what the screen shows after each.
 * <ul>
 * <li>key=value: sets a field (classify: a primary key; templatenumber: a number; multieplan:
 * comma-separated plan numbers; true/false: a Boolean)</li>
 * <li>key=@file[,file]: uploads local files to that attachment panel</li>
 * <li>ok: clicks btnok</li>
 * <li>pull: runs the complex-extraction pull and prints each cvp_ctie_history row</li>
 * </ul>
 * The callback receiver is registered as service CtieCallbackReceiver, method receive.
 */
public final class CvpMserviceExample {

    private CvpMserviceExample() {
    }

    /**
     * Each argument is one step. The screen is printed once before any step and again after each
     * one. An exception from a step ends the run before the algorithm server is stopped.
     */
    public static void main(String[] args) throws Exception {
        FormView view = open();
        print(view);
        for (String arg : args) {
            System.out.println("> " + arg);
            step(view, arg);
            print(view);
        }
        AlgoServer.stop();
    }

    /** Starts the stand-in servers and opens a new test form, as the host does. */
    public static FormView open() throws IOException {
        // OcrHttpClientUtils.algoUrl reads cvp.algo.url on every request, so the property has to
        // be set before the form sends anything.
        System.setProperty("cvp.algo.url", AlgoServer.start());
        OcrMservices.register();
        // This name must equal the bizCallBackService given in a task's callback field, or the
        // pull has no receiver to dispatch to.
        DispatchServiceHelper.register("CtieCallbackReceiver", new CallbackReceiver());
        CvpMserviceTestPlugin plugin = new CvpMserviceTestPlugin();
        FormView view = new FormView();
        view.addPlugin(plugin);
        // Listeners are registered before afterCreateNewData, in the order the host uses, so field
        // changes made while the new data is set up already reach the plug-in.
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    public static void step(FormView view, String arg) throws Exception {
        if ("ok".equals(arg)) {
            Button button = view.getControl("btnok");
            button.click();
        } else if ("pull".equals(arg)) {
            for (DynamicObject row : pull()) {
                System.out.println(row);
            }
        } else {
            // Any argument other than ok or pull must contain '='. Without one, indexOf gives -1
            // and substring(0, -1) throws. The value is everything after the first '=', so a
            // callback JSON may hold more '=' signs.
            String key = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            if (value.startsWith("@")) {
                AttachmentPanel panel = view.getControl(key);
                // Each comma-separated path is uploaded under its bare file name, so
                // "@dir/a.pdf,b.pdf" adds a.pdf and b.pdf.
                for (String file : value.substring(1).split(",")) {
                    Path path = Paths.get(file);
                    panel.upload(path.getFileName().toString(), Files.readAllBytes(path));
                }
            } else {
                view.getModel().setValue(key, fieldValue(key, value));
            }
        }
    }

    /**
     * Turns step text into the value the model expects for that field.
     */
    private static Object fieldValue(String key, String value) {
        switch (key) {
            case "classify":
                return baseData("id", value);
            case "templatenumber":
                return baseData("number", value);
            case "multieplan":
                DynamicObjectCollection plans = new DynamicObjectCollection();
                for (String number : value.split(",")) {
                    // "A1,B2" gives two multieplan rows. Each row holds, under fbasedataid, base
                    // data that carries only its number.
                    DynamicObject plan = new DynamicObject(key);
                    plan.set("fbasedataid", baseData("number", number));
                    plans.add(plan);
                }
                return plans;
            default:
                // Only the exact lowercase "true" and "false" become Boolean. "True" stays a
                // String.
                return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
        }
    }

    private static DynamicObject baseData(String field, String value) {
        DynamicObject baseData = new DynamicObject("basedata");
        baseData.set(field, value);
        return baseData;
    }

    /** Runs the pull as the host's scheduler does, and waits up to 60 s until no row is running. */
    public static DynamicObject[] pull() throws InterruptedException {
        CtiePullResultServiceNew.executeQuery(new RequestContext("tenant01", "account01", "示例租户"));
        QFilter[] running = {new QFilter("extractstatus", "=", "running")};
        // The store is polled every 100 ms for at most 600 polls, which is 60 s. After that, rows
        // still running are returned as they stand.
        for (int i = 0; i < 600 && BusinessDataServiceHelper.load("cvp_ctie_history", "id", running).length > 0; i++) {
            Thread.sleep(100);
        }
        // An empty filter array loads every row, not only the rows of this pull.
        return BusinessDataServiceHelper.load("cvp_ctie_history", "id", new QFilter[0]);
    }

    private static void print(FormView view) {
        view.getTips().forEach(tip -> System.out.println("tip: " + tip));
        // Tips are cleared so that each print shows only the tips raised by the last step.
        view.getTips().clear();
        StringBuilder shown = new StringBuilder("shown:");
        StringBuilder hidden = new StringBuilder("hidden:");
        view.getVisible().forEach((key, visible) -> (visible ? shown : hidden).append(' ').append(key));
        System.out.println(shown + "\n" + hidden);
        System.out.println("resultap: " + view.getModel().getValue("resultap"));
        System.out.println("taskid: " + view.getModel().getValue("taskid"));
    }

    /** The business callback of the complex extraction. */
    public static class CallbackReceiver {

        public void receive(String result) {
            System.out.println("callback received: " + result);
        }
    }
}
