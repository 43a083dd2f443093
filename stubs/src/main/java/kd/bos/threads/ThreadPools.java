/* Stand-in of the host platform for running the project here. */
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(name, threads);
    }
}
