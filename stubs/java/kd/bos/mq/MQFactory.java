// Stand-in for the host platform's message queue: publishers record their messages in this process,
// and the runner prints the messages that an operation published.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

public class MQFactory {
    /** One published message: its region, queue and body. */
    public static final class Message {
        public final String region;
        public final String queue;
        public final Object body;

        Message(String region, String queue, Object body) {
            this.region = region;
            this.queue = queue;
            this.body = body;
        }
    }

    private static final MQFactory INSTANCE = new MQFactory();
    private final List<Message> published = new ArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(this, region, queue);
    }

    synchronized void record(String region, String queue, Object body) {
        published.add(new Message(region, queue, body));
    }

    /** Takes every message published since the last call. */
    public synchronized List<Message> takePublished() {
        List<Message> out = new ArrayList<>(published);
        published.clear();
        return out;
    }
}
