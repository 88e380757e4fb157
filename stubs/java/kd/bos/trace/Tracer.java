// Stand-in for the host platform's tracing: spans are no-ops.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
