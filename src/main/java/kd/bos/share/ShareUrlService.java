package kd.bos.share;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.service.DBUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves kdshare.do share flags. A flag is "{id}_{accountId}" (as no-code shares use), naming a
 * row of t_bas_share_url of type '1' whose context JSON holds formId, shareUserId and langName.
 */
public class ShareUrlService {
    private static Log logger = LogFactory.getLog(ShareUrlService.class);

    private static final String UNDER_LINE = "_";
    private static final String STATE_ACTIVE = "0";
    private static final String TYPE_URL_SHARE = "1";
    private static final String SELECT_SHARE = "select fexpiretime, fsharecontext_tag from t_bas_share_url"
            + " where fid = ? and fstate = ? and fsharetype = ?";

    private ShareUrlService() {
    }

    /**
     * The share behind the flag, or null when the flag is malformed, the share is unknown,
     * cancelled or past its expiry time, or names no form or user.
     */
    public static ShareInfo getShareInfo(String shareFlag) {
        if (StringUtils.isBlank(shareFlag)) {
            return null;
        }
        String[] parts = shareFlag.trim().split(UNDER_LINE);
        if (parts.length < 2 || !StringUtils.isNumeric(parts[0]) || StringUtils.isBlank(parts[1])) {
            return null;
        }
        Account account;
        try {
            account = AccountUtils.getAccountById(parts[1]);
        } catch (KDException e) {
            logger.info("share flag names an unknown account: " + parts[1]);
            return null;
        }
        if (account == null) {
            return null;
        }
        Object[] params = {Long.parseLong(parts[0]), STATE_ACTIVE, TYPE_URL_SHARE};
        String context = DBUtils.query(account, DBRoute.basedata, SELECT_SHARE, params, rs -> {
            if (!rs.next() || rs.getLong("fexpiretime") < System.currentTimeMillis()) {
                return null;
            }
            return rs.getString("fsharecontext_tag");
        });
        if (StringUtils.isBlank(context)) {
            return null;
        }
        JSONObject json = JSON.parseObject(context);
        ShareInfo info = new ShareInfo();
        info.setAccountId(account.getAccountId());
        info.setFormId(json.getString("formId"));
        info.setShareUserId(json.getString("shareUserId"));
        info.setLangName(json.getString("langName"));
        if (StringUtils.isBlank(info.getFormId()) || StringUtils.isBlank(info.getShareUserId())) {
            return null;
        }
        return info;
    }
}
