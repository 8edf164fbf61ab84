/*
 * Request bean for face capture with two string properties, both null until set. The image text is
 * not decoded here.
 */
package kd.bos.login.ai.model;

/**
 * 人脸采集请求：AI 登录令牌和 base64 图片（可带 "data:image/...;base64," 前缀）。
 */
public class CollectImgModel {

    private String token;
    private String img;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
