/*
 * Loads the common system parameter map for an account, choosing its source by whether the current
 * request carries an account id. With no request context, or with an empty account id,
 * getCommonParameters reads one JSON row from the tenant database through getsSysparameterMap.
 * Otherwise it loads the parameters from the app parameter cache, for the same app id and the root
 * parameter org.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class ConfigureationService {
    private static Log logger = LogFactory.getLog(ConfigureationService.class);

    /**
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @description 获取公共的系统配置：请求上下文中没有账套时从数据库表t_bas_sysparameter读取，
     *              否则从应用参数缓存读取
     * @param currentCenter 账套
     */
    public static Map<String, Object> getCommonParameters(Account currentCenter) {
        Map<String, Object> mapParameter = new HashMap<>(8);
        // The double negative means the direct database read is used when there is no request
        // context or its account id is null or empty.
        if (RequestContext.get() ==null || !StringUtils.isNotEmpty(RequestContext.get().getAccountId())){
            mapParameter =  getsSysparameterMap(currentCenter, mapParameter);
            return mapParameter;
        }
        AppParam appParam = new AppParam();
        // This is the same app id as the FAPPID filter in the direct SQL query, so both paths
        // target the same app's parameters.
        String appId = "83bfebc8000037ac";
        appParam.setAppId(appId);
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        // Whatever the cache call returns replaces the empty map made above and is returned as is.
        mapParameter = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return mapParameter;
    }

    /**
     * Fills mapParameter from the fdata JSON of the first matching row. If no row matches, or any
     * exception is caught and logged, the empty map passed in comes back unchanged, so callers get
     * no error.
     */
    private static Map<String, Object> getsSysparameterMap(Account currentCenter, Map<String, Object> mapParameter) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
            // 数据库初始化
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            // 获取通用参数
            String sql = " select t.fdata from t_bas_sysparameter t left join t_bas_sysparaconsole c on t.FPARAMID = c.FID "
                    +
                    " where t.FORGID = 100000 and t.FVIEWTYPEID = '15' and c.FAPPID = '83bfebc8000037ac' and c.FFORMID = 'bos_base_parameter' ";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String jasonString = rs.getString("fdata");
                // Only the first row is read, and any further matching rows are ignored.
                mapParameter = JSONUtils.cast(jasonString, HashMap.class, true);
            }
        } catch (SQLException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            // Runs on both success and failure, so the result set, statement and connection are
            // released either way.
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return mapParameter;
    }

}
