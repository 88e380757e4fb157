// Stand-in for the host platform's logging: a log that writes to stderr.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable error);

    void error(Throwable error);
}
