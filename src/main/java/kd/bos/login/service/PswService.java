package kd.bos.login.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.dc.api.model.Account;

public interface PswService {

    /**
     * 校验密码策略
     * @param account
     * @param userId
     * @param pwd
     * @return
     */
    default Map<String, Object> verifyStrategy(Account account, Long userId, String pwd) {
        // By default this returns an empty map, never null.
        return Collections.emptyMap();
    }
}
