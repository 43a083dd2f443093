package kd.bos.logging;

/** Stand-in of the host platform for running the project here. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
