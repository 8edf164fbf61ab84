/*
 * Formats API error responses, returning the message alone for the marker code -999 and otherwise
 * using the default wrapper format.
 */
package kd.bos.login.api;

import kd.bos.api.internal.DefaultResponseDataWrapper;

public class APIResponseDataWrapper extends DefaultResponseDataWrapper {

    public static final APIResponseDataWrapper instance = new APIResponseDataWrapper();


    //直接返回提示语
    public final static String INDEXOF_JUST_RETURN = "-999";


    /**
     * 错误信息返回格式做调整
     */
    @Override
    public String wrapError(String errorCode, String errorMessage) {

        // Only an exact -999 skips wrapping; a null code or any other code uses the default
        // format.
        if (INDEXOF_JUST_RETURN.equals(errorCode)) {
            return errorMessage;
        }

        return super.wrapError(errorCode, errorMessage);
    }
}
