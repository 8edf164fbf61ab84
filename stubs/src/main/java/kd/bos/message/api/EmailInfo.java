// Stand-in for the host platform: a mail to send through the host's message service.
package kd.bos.message.api;

import java.util.ArrayList;
import java.util.List;

public class EmailInfo {

    private String title;
    private String content;
    private String contentMimeType;
    private List<String> receiver = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver == null ? new ArrayList<>() : receiver;
    }
}
