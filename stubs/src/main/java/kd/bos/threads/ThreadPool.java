/* Stand-in of the host platform for running the project here: a pool of daemon workers. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(String name, int threads) {
        executor = Executors.newFixedThreadPool(threads, task -> {
            Thread worker = new Thread(task, name);
            worker.setDaemon(true);
            return worker;
        });
    }

    /** Runs the task on a worker where RequestContext.get() gives the context handed in. */
    public void execute(Runnable task, RequestContext requestContext) {
        executor.execute(() -> {
            RequestContext.set(requestContext);
            task.run();
        });
    }
}
