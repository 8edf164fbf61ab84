// Stand-in for the host platform: the in-memory outbox of every message the host "sent" (mail here; other stand-ins may add SMS).
package kd.bos.message.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tests read sent() or lastTo(recipient), and clear() between cases. */
public class MessageOutbox {

    public static final class Message {
        public final String channel;
        public final String recipient;
        public final String title;
        public final String text;
        public final long time;

        Message(String channel, String recipient, String title, String text) {
            this.channel = channel;
            this.recipient = recipient;
            this.title = title;
            this.text = text;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return channel + " to " + recipient + ": " + text;
        }
    }

    private static final List<Message> SENT = new CopyOnWriteArrayList<>();

    /** channel: "email", "sms", ... */
    public static void add(String channel, String recipient, String title, String text) {
        SENT.add(new Message(channel, recipient, title, text));
    }

    public static List<Message> sent() {
        return new ArrayList<>(SENT);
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

    public static void clear() {
        SENT.clear();
    }
}
