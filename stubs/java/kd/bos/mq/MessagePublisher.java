// Stand-in for the host platform's message queue: a publisher of one queue; messages are recorded by MQFactory.
package kd.bos.mq;

public class MessagePublisher {
    private final MQFactory factory;
    private final String region;
    private final String queue;
    private boolean closed;

    MessagePublisher(MQFactory factory, String region, String queue) {
        this.factory = factory;
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher of " + queue + " is closed");
        }
        factory.record(region, queue, message);
    }

    public void close() {
        closed = true;
    }
}
