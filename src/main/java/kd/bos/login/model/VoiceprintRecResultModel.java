/*
 * Carries a voiceprint recognition result: a status, a list of UserScore matches and a match
 * count. size is set on its own and is never derived from the list here.
 */
package kd.bos.login.model;

import java.util.List;

/**
 * 声纹识别结果对象模型.
 *
 */
public class VoiceprintRecResultModel {

    private String status; // 识别结果状态
    private List<UserScore> resultList;// 匹配用户集合
    private int size;// 匹配数量

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<UserScore> getResultList() {
        return resultList;
    }

    public void setResultList(List<UserScore> resultList) {
        this.resultList = resultList;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
