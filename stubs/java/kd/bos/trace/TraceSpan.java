// Stand-in for the host platform's tracing: a span that records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
        // a span of this stand-in has nothing to flush
    }
}
