// Stand-in for the host platform: loggers that write to standard error when kd.log is set.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String msg, Object... args) {
                // Nothing is written unless the kd.log system property is set, unlike the
                // platform's logger, which follows its log configuration.
                if (System.getProperty("kd.log") != null) {
                    System.err.println(level + " " + name + ": " + msg + " " + java.util.Arrays.toString(args));
                }
            }

            public void debug(String msg, Object... args) {
                write("DEBUG", msg, args);
            }

            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable t) {
                write("ERROR", String.valueOf(t));
            }
        };
    }
}
