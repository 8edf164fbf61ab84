/*
 * Checks a login's client IP against the enabled IP rules bound either to the user directly or to
 * the user's departments in T_SEC_USERPOSITION. verifyIp collects every matching rule value into
 * one flat list and takes the first address from a comma-separated client IP. It reports the
 * outcome in a map under "success". A user with no enabled rules passes, and database or other
 * errors are rethrown as KDException.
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
import kd.bos.login.utils.IpUtils;

import org.bouncycastle.util.IPAddress;

public class IpControlService {
    private static Log logger = LogFactory.getLog(IpControlService.class);

    public static Map<String, Object> verifyIp(Account currentCenter,long userId,String clientIp) {
        Map<String,Object> result = new HashMap<>(8);
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            String sql = " select fip from t_sec_ipcontrol t where fenable = '1' and (fuserid = ? or t.fdepartmentid in (select fdptid from T_SEC_USERPOSITION t where fid = ?)) ";
            pstmt = conn.prepareStatement(sql);
            // Both placeholders take the same user id: the first for direct rules, the second for
            // the department subquery.
            pstmt.setLong(1,userId);
            pstmt.setLong(2,userId);
            rs = pstmt.executeQuery();
            StringBuilder stringBuilder = new StringBuilder();
            while (rs.next()){
                // Each fip value gets a trailing comma, so the rule values and any commas inside
                // them all split into one flat list below.
                stringBuilder.append(rs.getString(1)).append(",");
            }
            //前端传过来的
            String[] clientIps = clientIp.split(",");
            if (null != clientIps && clientIps.length > 0) {
                clientIp = clientIps[0].trim();
            }
            // 不在允许的ip范围内或ip无效则校验失败
            if (stringBuilder != null && stringBuilder.length() > 0) {
                String[] ips = stringBuilder.toString().split(",");
                logger.info("fip3="+stringBuilder.toString()+"&clientIp="+clientIp);
                // An address that is not valid IPv4 or IPv6 text fails before the range check
                // runs.
                if (!IPAddress.isValid(clientIp) || !IpUtils.judgeIpInRange(clientIp, ips)) {
                    result.put("success", false);
                    return result;
                }
            }
            result.put("success", true);
            return result;
        } catch (SQLException e) {
            // Both catch blocks wrap the cause with the same code and message text, and the
            // cleanup in finally still runs.
            throw new KDException(e, BosErrorCode.sQLConnection,  ErrorCodeUtils.getDBIntralError()  +
                    ErrorCodeUtils.getSlipSignerror() +e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,  ErrorCodeUtils.getDBIntralError()  +
                    ErrorCodeUtils.getSlipSignerror() +e.getMessage());
        } finally {
            SQLUtils.cleanup(rs, pstmt, conn);
        }
    }

}
