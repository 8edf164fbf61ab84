// Stand-in for the host platform: the in-memory outbox of every message the host "sent" (mail here; other stand-ins may add SMS).
package kd.bos.message.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tests read lastTo(recipient); the console shows each message. */
public class MessageOutbox {

    public static final class Message {
        public final String channel;
        public final String recipient;
        public final String title;
        public final String text;

        Message(String channel, String recipient, String title, String text) {
            this.channel = channel;
            this.recipient = recipient;
            this.title = title;
            this.text = text;
        }
    }

    private static final List<Message> SENT = new CopyOnWriteArrayList<>();

    /** channel: "email", "sms", ...; also printed on the console, where the person running the host reads it. */
    public static void add(String channel, String recipient, String title, String text) {
        SENT.add(new Message(channel, recipient, title, text));
        System.out.println("[" + channel + "] to " + recipient + ": " + text);
    }

    /** The latest message to recipient, or null. */
    public static Message lastTo(String recipient) {
        for (int i = SENT.size() - 1; i >= 0; i--) {
            if (SENT.get(i).recipient.equals(recipient)) {
                return SENT.get(i);
            }
        }
        return null;
    }
}
