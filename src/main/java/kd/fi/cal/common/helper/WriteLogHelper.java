package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * Writes the module's log entries, each under the tag of the place that writes it.
 */
public class WriteLogHelper {
    /** Logs an error with its tag and cause. */
    public static void writeErrorLog(Log logger, String tag, Throwable ex) {
        // The tag goes in as the message text and the throwable as its cause.
        logger.error(tag, ex);
    }

    /** Logs an info message whose "{}" placeholder takes the argument. */
    public static void writeInfoLog(Log logger, String message, Object arg) {
        // The message is a pattern: only its first "{}" takes the argument.
        logger.info(message, arg);
    }
}
