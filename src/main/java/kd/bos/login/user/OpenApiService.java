/*
 * Looks up open-API paths in the tenant's T_OPEN_APISERVICE table and returns them prefixed with
 * "/kapi". One method lists the format paths of rows marked both fenable='1' and fallowguest='1'.
 * The other resolves a single row by fid, and its short overload keeps those two conditions on.
 * Both follow the same sequence of connect, query, read and cleanup, and wrap any failure,
 * including missing tenant configuration, in a KDException with the sQLConnection code.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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
import kd.bos.util.StringUtils;

public class OpenApiService {
    private static Log logger = LogFactory.getLog(OpenApiService.class);
    
    /**
     * Builds the list from the furlformat column and skips null or empty values; for example a
     * stored "/v2/demo/query" becomes "/kapi/v2/demo/query". An empty list means no enabled,
     * guest-allowed row had a format.
     */
    public static List<String> getAllAPIURLList(Account currentCenter) 
    {
        List<String> returnList = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBIntralError()});
            }
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            String sql = "select  furlformat from T_OPEN_APISERVICE where fallowguest='1' and fenable='1'";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                if (StringUtils.isNotEmpty(rs.getString("furlformat")))
                	returnList.add("/kapi"+ rs.getString("furlformat"));
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return returnList;
    }

	    /**
	     * Delegates with the check on, so a path comes back only for a row that also has
	     * fenable='1' and fallowguest='1'.
	     */
	    public static String getURLByID(long fid, Account currentCenter) 
    {
	    	return getURLByID(fid, currentCenter , true);
    }
   
    public static String getURLByID(long fid, Account currentCenter , boolean needCheckAllowGuest)
    {
	    	
        String returnValue = "";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBIntralError()});
            }
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            String sql = "select  furl from T_OPEN_APISERVICE where fallowguest='1' and fenable='1' and fid=?";
            // With the check off, the query matches on fid alone, so disabled rows and rows
            // without the guest flag are returned as well.
            if (!needCheckAllowGuest) sql = "select  furl from T_OPEN_APISERVICE where  fid=?";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, fid);
            rs = stmt.executeQuery();

            // If several rows match, the last one with a non-empty furl wins. With no match, or
            // only empty values, the result stays the empty string and is never null.
            while (rs.next()) {
                if (StringUtils.isNotEmpty(rs.getString("furl")))
                	returnValue = "/kapi" + rs.getString("furl");
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage()});
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return returnValue;
	    
    }
    
}
