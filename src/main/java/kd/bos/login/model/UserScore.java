/*
 * Mutable pair of user id and score; an unset score reads 0.0, and nothing here limits its range.
 */
package kd.bos.login.model;

/**
 * 声纹识别匹配到的一个用户及其得分（VoiceprintRecResultModel.resultList 的元素）。
 */
public class UserScore {

    private String userId;
    private double score;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
