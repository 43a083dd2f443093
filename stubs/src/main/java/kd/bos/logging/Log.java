/* Stand-in of the host platform for running the project here: writes to standard error. */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    /** Each {} takes the next argument; a throwable left over at the end is written after. */
    private void write(String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        int used = 0;
        for (int at = message.indexOf("{}"); at >= 0 && used < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            text.append(" : ").append(args[args.length - 1]);
        }
        System.err.println(text);
    }
}
