/*
 * Handlers override either hook and return true when they have served the request; the defaults
 * decline it.
 */
package kd.bos.login.api;

import kd.bos.api.ApiRequestContext;

public interface APIHandler {

    /**
     * 处理需要鉴权的接口
     */
    default boolean doHanleNeedAuthtication(ApiRequestContext rc){
        return false;
    }
    
    default boolean doHanleDonotNeedAuthtication(ApiRequestContext rc){
        return false;
    }
}
