/*
 * Finds one implementation each of ApiAuthService and ApiAuthorizeService through the Java
 * ServiceLoader when the class is first initialised, and keeps them in static fields. The two
 * getters hand out these shared instances. If no provider is registered for either interface,
 * loadService throws a KDException during static initialisation, so the class fails to initialise
 * and neither getter becomes usable.
 */
package kd.bos.login.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.auth.ApiAuthorizeService;

public class OpenApiServiceManager {
   private static Log log = LogFactory.getLog(OpenApiServiceManager.class);
   private static ApiAuthService apiAuthService = (ApiAuthService)loadService(ApiAuthService.class);
   private static ApiAuthorizeService apiAuthorizeService = (ApiAuthorizeService)loadService(ApiAuthorizeService.class);

   /**
    * Takes only the first provider the iterator yields, so when several are registered the choice
    * follows ServiceLoader's discovery order. An empty iterator raises a KDException naming the
    * interface.
    */
   private static Object loadService(Class<?> clazz) {
      ServiceLoader<?> loadedService = ServiceLoader.load(clazz);
      Iterator<?> serviceIterator = loadedService.iterator();

      try {
         if (serviceIterator.hasNext()) {
            return serviceIterator.next();
         } else {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{"Cannot found ServiceImpl:" + clazz.getCanonicalName()});
         }
      } catch (Throwable e) {
         throw e;
      }
   }

   /**
    * Returns the shared instance loaded at class initialisation, so every caller gets the same
    * object; a null field is reported as a KDException.
    */
   public static ApiAuthService getApiAuthService() {
      if (apiAuthService == null) {
         throw new KDException(LoginErrorCode.loginBizException, new Object[]{"An error occurred while getting the ApiAuthService."});
      } else {
         return apiAuthService;
      }
   }

   public static ApiAuthorizeService getApiAuthorizeService() {
      if (apiAuthorizeService == null) {
         throw new KDException(LoginErrorCode.loginBizException, new Object[]{"An error occurred while getting the ApiAuthorizeService."});
      } else {
         return apiAuthorizeService;
      }
   }
}
