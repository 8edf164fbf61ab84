/*
 * Checks passwords against, and reads profile fields from, the t_mc_user table of the tenant
 * database resolved for an Account. Each method gets the tenant's connection properties through
 * AccountUtils and opens a connection with MCDBUtil. It then runs one parameterised query keyed on
 * FNumber, reads only the first matching row, and releases the result set, statement and
 * connection in finally. Any failure is rethrown as a KDException with the sQLConnection code,
 * including the missing-configuration KDException, because it is thrown inside the try and the
 * generic catch wraps it.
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
import kd.bos.util.PasswordEncryptUtil;

public class MCLoginUserService {
    private static Log logger = LogFactory.getLog(MCLoginUserService.class);

    /**
     * Returns a map whose success entry is "1" only when an enabled user with this number exists
     * and PasswordEncryptUtil.authenticate accepts the stored fpassword against the supplied
     * password; fphone, ftruename and fuid are then filled. An unknown number, a disabled user and
     * a wrong password all give the same map with only success "0", so callers cannot tell them
     * apart.
     */
    public static Map<String,String> proveErpUserPassword(Account currentAccount , String userNo , String password)
    {
    	Map<String, String>	mpResult = new HashMap<>();
    	mpResult.put("success", "0");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String encreptPasswod = password;
        try
        {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null)
            {
               throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBGetError()});
            }
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            String sql = "select * from t_mc_user where FNumber=?  and fenable='1'";
            stmt = conn.prepareStatement(sql);
            int index = 1;
            stmt.setString(index++, userNo);
            rs = stmt.executeQuery();
            // Only the first row is checked; a second row with the same FNumber is never tried.
            if (rs.next())
            {
            	String dbPassword = rs.getString("fpassword");
            	if (PasswordEncryptUtil.authenticate(dbPassword , password))
                	{
                	mpResult.put("fphone", rs.getString("FPhone"));
                	mpResult.put("ftruename", rs.getString("fTrueName"));
                	mpResult.put("fuid", rs.getString("fid"));
                	mpResult.put("success", "1");
                	}
            }
        }  catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
    	return mpResult;
    }
    
    /**
     * Unlike the password check, this query ignores fenable, so disabled users are found too. It
     * returns null rather than an empty map when no row matches, so callers must null-check;
     * otherwise the map holds ftruename, fid and success "1".
     */
    public static Map<String,String> getUserInfo(Account currentAccount , String userNo)
    {
    	Map<String, String>	mpResult = null;
    	Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null)
            {
               throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBGetError()});
            }
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            String sql = "select * from t_mc_user where FNumber=? ";
            stmt = conn.prepareStatement(sql);
            int index = 1;
            stmt.setString(index++, userNo);
            rs = stmt.executeQuery();
            if (rs.next())
            {
            	mpResult = new HashMap<String, String>();
            	mpResult.put("ftruename", rs.getString("fTrueName"));
            	mpResult.put("fid", rs.getString("fid"));
            	mpResult.put("success", "1");
            }
        }  catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        } finally {
              SQLUtils.cleanup(rs, stmt, conn);
        }
        return mpResult;
    }

}
