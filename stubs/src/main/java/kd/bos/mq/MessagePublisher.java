// Stand-in for the host platform: puts messages on one queue of the in-process MQ.
package kd.bos.mq;

public class MessagePublisher {

    private final String queueKey;

    MessagePublisher(String queueKey) {
        this.queueKey = queueKey;
    }

    public void publish(Object message) {
        MQFactory.publish(queueKey, message);
    }

    public void close() {
        // nothing held
    }
}
