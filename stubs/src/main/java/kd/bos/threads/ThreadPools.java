package kd.bos.threads;

/** Stand-in of the host platform for running the project here. */
public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(name, threads);
    }
}
