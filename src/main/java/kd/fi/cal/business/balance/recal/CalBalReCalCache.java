package kd.fi.cal.business.balance.recal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The run state of balance recalculation tasks ({@code cal_balrecal_task}). The consumer of the
 * recalculation queue marks a task {@link #STATUS_RUNNING} while it consumes the task's message;
 * this smallest form reads that mark from the stored task.
 */
public class CalBalReCalCache {

    /** Task status while its message is being consumed. */
    public static final String STATUS_RUNNING = "B";

    /** Whether the message of the task is still being consumed. */
    public static boolean isRunning(Object taskId) {
        // True only while a stored task with this id has status "B". An unknown id gives false.
        QFilter filter = new QFilter("id", "=", taskId);
        filter.and("status", "=", STATUS_RUNNING);
        return QueryServiceHelper.exists("cal_balrecal_task", filter.toArray());
    }
}
