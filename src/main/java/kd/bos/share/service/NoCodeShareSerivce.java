/*
 * Creates and reads no-code shares. share fills a bos_svc_share record, saves it through insertOne
 * in its own transaction, and turns the new primary key into a share link built from the current
 * request context. getShareById opens a direct JDBC connection to the given account's tenant
 * database and reads the URL and expiry from T_BAS_SHARE_URL. The cancel methods and lookup by URL
 * do nothing.
 */
package kd.bos.share.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.share.NoCodeShare;

public class NoCodeShareSerivce implements ShareSerivce<NoCodeShare> {

    private static final String SHARE_ENTITY_NAME = "bos_svc_share";
    private static final String NO_CODE_SHARE_PREFIX = "/share/";
    private static final String UNDER_LINE = "_";

    @Override
    public String share(NoCodeShare share){
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SHARE_ENTITY_NAME);
        record.set("url", share.getUrl());
        record.set("name", share.getName());
        record.set("expiretime", share.getExpireTime());
        record.set("sharetime", share.getShareTime());
        record.set("state", "0");
        record.set("sharetype", "0");
        record.set("sharecontext","");
        // The share context is written to sharecontext_tag, while sharecontext is set to an empty
        // string.
        record.set("sharecontext_tag",share.getContext());
        RequestContext rc = RequestContext.get();
        DynamicObject dynamicObject = insertOne(record);
        // A null here means insertOne failed, and the caller then gets null instead of a link.
        if (dynamicObject != null) {
            Long pk = (Long)dynamicObject.getPkValue();
            // The link is the base URL, then "/share/", then the primary key, account id and org
            // id joined by underscores. For example, base "base" with pk 123, account 456 and org
            // 789 gives "base/share/123_456_789".
            StringBuffer sb =new StringBuffer(share.getUrl());
            sb.append(NO_CODE_SHARE_PREFIX);
            sb.append(String.valueOf(pk));
            sb.append(UNDER_LINE);
            sb.append(rc.getAccountId());
            sb.append(UNDER_LINE);
            sb.append(rc.getOrgId());
            return sb.toString();
        } else {
            return null;
        }
    }

    @Override
    public void cancelShareById(String id) {

    }

    @Override
    public void cancelShareByUrl(String url) {

    }

    @Override
    public NoCodeShare getShareById(String id, String acid) {
        String returnValue = "";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

                Account currentCenter = AccountUtils.getAccountById(acid);
                Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
                // A tenant without database properties is reported as a configNotFound
                // KDException; the generic catch below then wraps it again.
                if (dataBaseProperties == null) {
                    throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBIntralError());
                }
                conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);


            String sql ="select  url,expiretime  from T_BAS_SHARE_URL where  fid=?";
            stmt = conn.prepareStatement(sql);
            // A non-numeric id makes Long.valueOf throw; the generic catch rethrows it as a
            // sQLConnection KDException.
            stmt.setLong(1, Long.valueOf(id));
            rs = stmt.executeQuery();
            NoCodeShare noCodeShare = new NoCodeShare();
            // With no matching row, an empty NoCodeShare is returned rather than null.
            if (rs.next()) {
                noCodeShare.setUrl(rs.getString("url"));
                Date expireDate = rs.getTimestamp("expiretime");
                noCodeShare.setExpireTime(expireDate.getTime());
            }
            return noCodeShare;
        }catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,
                    ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
    }

    @Override
    public NoCodeShare getShareByUrl(String url) {
        return null;
    }


    /**
     * Saves the record in a new transaction; returns null on failure.
     */
    private DynamicObject insertOne(DynamicObject record) {
        try (TXHandle h = TX.requiresNew()) {
            DynamicObject[] dynamicObjects = SaveServiceHelper.save(new DynamicObject[] {record});
            // The save returns the stored records in input order, so element 0 is the saved record
            // whose primary key share reads.
            return dynamicObjects[0];

        } catch (Exception ignore) {
            // Every exception, from starting the transaction or from the save, becomes null, which
            // share turns into a null link.
            return null;
        }
    }
}
