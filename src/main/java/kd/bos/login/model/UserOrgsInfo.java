/*
 * Jackson binding target; unknown fields at both levels are skipped, so only errcode and the eid
 * of each list entry are read.
 */
package kd.bos.login.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 云通行证 passport/user/orgs 接口的响应：errcode 为 0 时 data 为用户加入的工作圈列表（eid）。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserOrgsInfo {

    /**
     * A primitive int, so a response without errcode binds as 0, the same as an explicit 0.
     */
    private int errcode;
    private List<Data> data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * Static nested so Jackson can create list entries without an outer instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String eid;

        public String getEid() {
            return eid;
        }

        public void setEid(String eid) {
            this.eid = eid;
        }
    }
}
