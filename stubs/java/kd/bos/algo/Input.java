// Stand-in for the host platform's Algo API: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
    /** The columns the input's rows are given as. */
    RowMeta getRowMeta();
}
