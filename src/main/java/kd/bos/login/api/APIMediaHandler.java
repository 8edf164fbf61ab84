/*
 * Dispatches an API request to registered handlers in registration order, stopping at the first
 * that returns true; the result tells the caller whether any handler took the request.
 */
package kd.bos.login.api;

import java.util.ArrayList;

import kd.bos.api.ApiRequestContext;
import kd.bos.login.api.impl.APITicketHandler;

/**
 * api媒介处理
 *
 */
public class APIMediaHandler {

    /**
     * 注册的处理对象
     */
    private static ArrayList<APIHandler> handlerList = new ArrayList<>();

    static {
        //注册接口都需要放在这里，不能在其他地方执行，调用时可能还没有被执行。

        // 通过ticket获取用户信息
        APIMediaHandler.register(new APITicketHandler());
    }

    /**
     * 注册外部处理对象
     */
    public static void register(APIHandler apiHandler) {
        // Null handlers are dropped rather than stored, so the loops below never see null.
        if (apiHandler != null) {
            handlerList.add(apiHandler);
        }
    }

    public static boolean doHanleDonotNeedAuthtication(ApiRequestContext ctx) {
        boolean isHandled = false;

        // With an empty list, or with no handler accepting, the request is reported as unhandled.
        for (APIHandler handler : handlerList) {
            if (handler.doHanleDonotNeedAuthtication(ctx)) {
                isHandled = true;
                break;
            }
        }
        return isHandled;
    }

    public static boolean doHanleNeedAuthtication(ApiRequestContext ctx) {
        boolean isHandled = false;

        for (APIHandler handler : handlerList) {
            if (handler.doHanleNeedAuthtication(ctx)) {
                isHandled = true;
                break;
            }
        }
        return isHandled;

    }


}
