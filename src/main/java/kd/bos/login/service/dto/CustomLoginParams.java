/*
 * Serializable parameter bag; only requestParams is built here from the request, while the other
 * fields come in through setters.
 */
package kd.bos.login.service.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 取自定义登录页配置时传给扩展服务的参数：可用语言、配置类型、数据中心和请求参数（每个参数取第一个值）。
 */
public class CustomLoginParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> langList;
    private String type;
    private String accountId;
    /**
     * Starts as an empty map, and initRequestParams always assigns a non-null one, so the getter
     * never returns null.
     */
    private Map<String, String> requestParams = new HashMap<>(8);

    public void initRequestParams(HttpServletRequest request) {
        // Builds a fresh map and swaps it in, so earlier entries are dropped rather than merged
        // and the request object itself is not kept.
        Map<String, String> params = new HashMap<>(8);
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            // For ?a=1&a=2 the entry is a to "1"; a key with no values maps to null.
            params.put(entry.getKey(), values == null || values.length == 0 ? null : values[0]);
        }
        this.requestParams = params;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public List<String> getLangList() {
        return langList;
    }

    public void setLangList(List<String> langList) {
        this.langList = langList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
