/*
 * Records failed third-party app logins in the tenant's log database. wrapThirdAppLogInfo turns an
 * exception and its request into a ThirdAppLogInfo, resolving the account from the request where
 * it can. addLog then inserts that record as one row. A failure to resolve the account, to find
 * the database or to insert is logged and not thrown.
 */
package kd.bos.login.utils.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.util.NetAddressUtils;

/**
 * 第三方应用登录失败日志，写入日志库 t_log_thirdapp
 */
public class ThirdAppLogUtils {

    private static Log logger = LogFactory.getLog(ThirdAppLogUtils.class);

    /**
     * 由异常和请求生成日志；codeExist 为 true 时错误码即多语言提示的资源 id
     */
    public static ThirdAppLogInfo wrapThirdAppLogInfo(KDException kde, HttpServletRequest request, boolean codeExist) {
        ThirdAppLogInfo info = new ThirdAppLogInfo();
        info.setMessage(kde.getMessage());
        ErrorCode errorCode = kde.getErrorCode();
        // The error code becomes the resource id only when the caller says it is one and the
        // exception carries one; otherwise the resource id stays null.
        if (codeExist && errorCode != null) {
            info.setResourceId(errorCode.getCode());
        }
        if (request != null) {
            info.setUrl(request.getRequestURI());
            info.setClientIp(NetAddressUtils.getRemoteHost(request));
            // If no account can be resolved, the record keeps a null account and addLog later
            // skips it.
            try {
                info.setAccount(LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount());
            } catch (Exception e) {
                logger.info("third app log: no account for request, " + e.getMessage());
            }
        }
        return info;
    }

    /**
     * 写日志；没有数据中心或写库失败时只记运行日志，不影响登录流程
     */
    public static void addLog(ThirdAppLogInfo info) {
        // Without an account there is no database to route to, so nothing is written.
        if (info == null || info.getAccount() == null) {
            return;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // The "log" route key picks the tenant's log database; missing connection info ends
            // the call after an error log.
            Properties properties = AccountUtils.getTenantDBInfoByRoutekey(info.getAccount(), "log");
            if (properties == null) {
                logger.error(ErrorCodeUtils.getDBGetError());
                return;
            }
            conn = MCDBUtil.getConnection(info.getAccount(), properties);
            stmt = conn.prepareStatement("INSERT INTO t_log_thirdapp (fid, fthirdtype, fcorpid, fagentid, ferrorcode, "
                    + "fresourceid, fmessage, furl, fclientip, fcreatetime) VALUES (?,?,?,?,?,?,?,?,?,?)");
            int index = 1;
            // A fresh random UUID, 36 characters with dashes, is the row id.
            stmt.setString(index++, UUID.randomUUID().toString());
            stmt.setLong(index++, info.getThirdType());
            stmt.setString(index++, info.getCorpid());
            stmt.setString(index++, info.getAgentid());
            stmt.setString(index++, info.getErrorcode());
            stmt.setString(index++, info.getResourceId());
            // Message and URL are truncated by cut; for example, a 2500-character message keeps
            // its first 2000.
            stmt.setString(index++, cut(info.getMessage(), 2000));
            stmt.setString(index++, cut(info.getUrl(), 1000));
            stmt.setString(index++, info.getClientIp());
            stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
            stmt.execute();
        } catch (Exception e) {
            logger.error("add third app log failed", e);
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
    }

    private static String cut(String text, int max) {
        // Null stays null and text within the limit is returned as it is; longer text keeps its
        // first max characters.
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
