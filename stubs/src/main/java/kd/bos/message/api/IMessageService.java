// Stand-in for the host platform: the host's message service (ServiceFactory name "IMessageService"; implementation OutboxMessageService).
package kd.bos.message.api;

public interface IMessageService {

    void sendEmail(EmailInfo emailInfo);
}
