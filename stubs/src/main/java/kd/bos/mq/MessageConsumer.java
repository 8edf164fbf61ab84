// Stand-in for the host platform: receives the messages of a queue; register with MQFactory.register.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
