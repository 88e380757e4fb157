// Stand-in for the host platform's Algo API: the scope of DataSet work; closing it does nothing here.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    AlgoContext() {
    }

    @Override
    public void close() {
    }
}
