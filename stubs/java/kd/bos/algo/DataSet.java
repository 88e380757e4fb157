// Stand-in for the host platform's Algo API: a one-pass stream of rows; reading or transforming it uses it up.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** Keeps the rows for which the expression is true. */
    DataSet filter(String expr);

    /** Appends a column computed by the expression. */
    DataSet addField(String expr, String alias);

    /** Items are {@code field}, {@code expr as alias} or {@code expr alias}. */
    DataSet select(String... items);

    GroupbyDataSet groupBy(String[] fields);

    /** Inner join. */
    JoinDataSet join(DataSet other);

    /** Appends the rows of the others, column by column in position; the columns are this one's. */
    DataSet union(DataSet... others);

    /** Items are {@code field [asc|desc]}. */
    DataSet orderBy(String[] fields);

    /** An independent DataSet with the rows this one has left; this one stays as it is. */
    DataSet copy();

    /** True when no row is left; reads nothing. */
    boolean isEmpty();

    @Override
    void close();
}
