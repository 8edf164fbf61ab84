/*
 * Reads one login configuration entry by key from t_bas_login_config in the account's tenant
 * database. It returns the entry's columns as a map with the keys id, key, value, is_syn_common
 * and localeid. A key with no match gives an empty map, and database or other errors are rethrown
 * as KDException carrying the cause message.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;

public class LoginConfigParamService {
    private static Log logger = LogFactory.getLog(LoginConfigParamService.class);

    public static Map<String,Object> getBasLoginConfigParam( Account currentAccount,String key,String flocaleid){
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String,Object> map = new HashMap<>(8);
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            // 数据库初始化
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            //获取登录配置参数
            String sql = "select fid,fkey,fvalue,fis_syn_common,flocaleid from t_bas_login_config where fis_syn_common = '0' " +
                    "and flocaleid = 'zh_CN' and fkey = ? ";
            // The locale and the sync flag are fixed in the SQL text, and only the key is bound as
            // a parameter.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,key);
            rs = stmt.executeQuery();
            // Only the first matching row is read, and its columns are read by position in SELECT
            // order.
            if (rs.next()){
                map.put("id", rs.getString(1));
                map.put("key", rs.getString(2));
                map.put("value", rs.getString(3));
                map.put("is_syn_common", rs.getString(4));
                map.put("localeid", rs.getString(5));
            }
        } catch (SQLException e) {
            // Both catch blocks build the message from the internal database error text,
            // LoginUtils.SPLIT_SIGN and the cause message.
            throw new KDException(e, BosErrorCode.sQLConnection,  ErrorCodeUtils.getDBIntralError()  +
                    LoginUtils.SPLIT_SIGN + e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,  ErrorCodeUtils.getDBIntralError() +
                    LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return map;
    }
}
