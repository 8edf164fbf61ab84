/*
 * Holds only a logger; the private constructor blocks outside instantiation.
 */
package kd.bos.login.sso;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BASE64Util {
    private static Log logger = LogFactory.getLog(BASE64Util.class);

    private BASE64Util() {
    }

}
