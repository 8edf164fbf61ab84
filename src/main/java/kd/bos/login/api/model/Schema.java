/*
 * Mutable bean for a template header row holding the code, version, key and preview picture as
 * strings. Each field is null until set.
 */
package kd.bos.login.api.model;

/**
 * 登录页模板表头（t_meta_ctlschema）：模板编码、版本、主键和预览图。
 */
public class Schema {

    private String schemaId;
    private String version;
    private String fID;
    private String pictureField;

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getfID() {
        return fID;
    }

    public void setfID(String fID) {
        this.fID = fID;
    }

    public void setPictureField(String pictureField) {
        this.pictureField = pictureField;
    }
}
