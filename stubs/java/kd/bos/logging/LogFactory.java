// Stand-in for the host platform's logging: every log writes to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            private void write(String level, String message, Object[] args) {
                StringBuilder s = new StringBuilder(message == null ? "" : message);
                for (Object a : args) {
                    int at = s.indexOf("{}");
                    if (at >= 0) {
                        s.replace(at, at + 2, String.valueOf(a));
                    } else if (!(a instanceof Throwable)) {
                        s.append(' ').append(a);
                    }
                }
                System.err.println(level + " " + name + ": " + s);
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable error) {
                write("ERROR", message + " " + error, new Object[0]);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error), new Object[0]);
            }
        };
    }
}
