/*
 * Mutable bean for one template file row, with every field null or zero until set. Content can be
 * held both as text and as bytes.
 */
package kd.bos.login.api.model;

/**
 * 登录页模板（t_meta_ctlschemadetail）中的一个文件：fileType 为带点的扩展名（".css"、".js"）。
 * getAllDetails 把列表按 getter 序列化为 JSON 返回给页面。
 */
public class Detail {

    private String entryId;
    /**
     * Primitive int, so an unset order reads as 0.
     */
    private int seq;
    private String fileName;
    private String fileType;
    private String fileContent;
    /**
     * Only a setter exists, so getter-based JSON output leaves these bytes out.
     */
    private byte[] fileBinary;
    private String fID;
    private String fileFullPath;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public void setFileBinary(byte[] fileBinary) {
        this.fileBinary = fileBinary;
    }

    public String getfID() {
        return fID;
    }

    public void setfID(String fID) {
        this.fID = fID;
    }

    public String getFileFullPath() {
        return fileFullPath;
    }

    public void setFileFullPath(String fileFullPath) {
        this.fileFullPath = fileFullPath;
    }
}
