// Stand-in for the host platform: the message service; nothing leaves the machine, each mail goes to MessageOutbox.
package kd.bos.message.api;

public class OutboxMessageService implements IMessageService {

    /** One outbox entry per receiver; a mail without receivers is refused. */
    @Override
    public void sendEmail(EmailInfo emailInfo) {
        if (emailInfo.getReceiver().isEmpty()) {
            throw new IllegalArgumentException("mail has no receiver");
        }
        for (String receiver : emailInfo.getReceiver()) {
            MessageOutbox.add("email", receiver, emailInfo.getTitle(), emailInfo.getContent());
        }
    }
}
