// Stand-in for the host platform: the in-process MQ; publishing hands each message to the queue's registered consumer.
package kd.bos.mq;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A queue is named by region and queue name. Messages wait in the queue until a consumer is registered, then are
 * delivered in order on the publishing (or registering) thread. deny delivers the message again with resend=true,
 * up to MAX_DELIVERIES times; ack, discard, or no answer at all end it.
 */
public class MQFactory {

    static final int MAX_DELIVERIES = 3;

    private static Log logger = LogFactory.getLog(MQFactory.class);

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    private static final Map<String, Deque<Object>> PENDING = new ConcurrentHashMap<>();

    /** For the launcher: the consumer of region/queue. */
    public static void register(String region, String queue, MessageConsumer consumer) {
        String key = key(region, queue);
        CONSUMERS.put(key, consumer);
        drain(key);
    }

    public static MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(key(region, queue));
    }

    static void publish(String key, Object message) {
        Deque<Object> queue = PENDING.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (queue) {
            queue.add(message);
        }
        drain(key);
    }

    private static void drain(String key) {
        Deque<Object> queue = PENDING.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (queue) {
            MessageConsumer consumer = CONSUMERS.get(key);
            while (consumer != null && !queue.isEmpty()) {
                deliver(consumer, queue.poll());
            }
        }
    }

    private static void deliver(MessageConsumer consumer, Object message) {
        String id = UUID.randomUUID().toString();
        for (int i = 0; i < MAX_DELIVERIES; i++) {
            String[] answer = new String[1];
            MessageAcker acker = new MessageAcker() {
                public void ack(String messageId) { answer[0] = "ack"; }
                public void deny(String messageId) { answer[0] = "deny"; }
                public void discard(String messageId) { answer[0] = "discard"; }
            };
            try {
                consumer.onMessage(message, id, i > 0, acker);
            } catch (RuntimeException e) {
                logger.error("consumer failed on message " + id, e);
                answer[0] = "deny";
            }
            if (!"deny".equals(answer[0])) {
                return;
            }
        }
        logger.warn("message " + id + " dropped after " + MAX_DELIVERIES + " denied deliveries");
    }

    private static String key(String region, String queue) {
        return region + "/" + queue;
    }
}
