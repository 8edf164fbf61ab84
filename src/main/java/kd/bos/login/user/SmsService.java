/*
 * Reads the tenant's SMS and message-channel settings from the t_msg_channel table, using the
 * database that the "wfs" route key resolves to for the given account. Each of the three methods
 * repeats the same steps: look up connection properties, open a connection, run one query, read at
 * most the first row, then release the result set, statement and connection in the finally block.
 * A missing row yields null or false rather than an error. Missing connection properties and any
 * failure while querying are thrown as KDException.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

/**
 * @desc 短信相关服务类
 */
public class SmsService {
    private static Log logger = LogFactory.getLog(SmsService.class);

    /**
     * 返回短信配置中的签名
     */
    public static String getSmsConfig(Account currentCenter) {

        // Properties come back null when the tenant has no "wfs" database configured; this is
        // reported as configNotFound before any connection is attempted.
        Properties wfsProperties = AccountUtils.getTenantDBInfoByRoutekey(currentCenter, "wfs");
        if (wfsProperties == null) {
            throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn =  MCDBUtil.getConnection(wfsProperties);
            // The channel number is fixed to 'sms'; if several rows matched, only the first is
            // read.
            String sql = "SELECT fmobileappconfig from t_msg_channel where fnumber = 'sms'";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            // Returns the raw column text, so callers get null both when no 'sms' row exists and
            // when the column itself is null.
            if(rs.next()) {
                return rs.getString("fmobileappconfig");
            }else {
               return null;
            }
        } catch (SQLException e) {
            // SQL errors and any other exception get the same sQLConnection code; the message is
            // the internal-DB-error text, the separator text and the underlying exception message
            // joined in that order.
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
        } finally{
            // Runs on both the return and the throw paths, so the connection is released even when
            // the query fails.
            SQLUtils.cleanup(rs, pstmt, conn);
        }
    }

    /**
     * 判断短信通道是否启用
     */
    public static boolean isSmsEnable(Account currentCenter) {
        Properties wfsProperties = AccountUtils.getTenantDBInfoByRoutekey(currentCenter, "wfs");
        if (wfsProperties == null) {
            throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn =  MCDBUtil.getConnection(wfsProperties);
            String sql = "SELECT fenable from t_msg_channel where fnumber = 'sms'";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String enable = rs.getString("fenable");
                // Only the exact string "1" counts as enabled; "0", "true", " 1" or a null column
                // all give false.
                return "1".equals(enable) ;
            } else {
                // A missing channel row is treated as disabled, not as an error.
                return false;
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
        } finally{
            SQLUtils.cleanup(rs, pstmt, conn);
        }

    }
    /**
     * 判断消息通道是否启用
     * @param msgChannel 消息通道编码
     */
    public static boolean isMsgChannelEnable(Account currentCenter,String msgChannel) {
        Properties wfsProperties = AccountUtils.getTenantDBInfoByRoutekey(currentCenter, "wfs");
        if (wfsProperties == null) {
            // Unlike the two methods above, this one also logs the missing-configuration case
            // before throwing.
            logger.error(ErrorCodeUtils.getDBIntralError());
            throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn =  MCDBUtil.getConnection(wfsProperties);
            String sql = "SELECT fenable from t_msg_channel where fnumber = ?";
            pstmt = conn.prepareStatement(sql);
            // The channel code is bound as a parameter, so it is passed as a value and never
            // becomes part of the SQL text.
            pstmt.setString(1, msgChannel);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String enable = rs.getString("fenable");
                return "1".equals(enable) ;
            } else {
                return false;
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
        } finally{
            SQLUtils.cleanup(rs, pstmt, conn);
        }
    }
}
