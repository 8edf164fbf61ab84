/*
 * Writes share rows straight into t_bas_share_url and resolves keys of the form id_accountId
 * through getShareInfo. Rows are upserted by fid, so a rerun resets them, and each test uses its
 * own ids.
 */
package kd.bos.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * kdshare.do flags "{id}_{accountId}" open only active, unexpired URL shares of a known data center.
 */
class ShareUrlServiceTest {
    private static final String ACCOUNT = "100001";
    private static final String CONTEXT = "{\"formId\":\"bos_user\",\"shareUserId\":\"1001\",\"langName\":\"zh_CN\"}";

    /**
     * Expiry is the current time in milliseconds plus expireOffset; state and share type are
     * stored as given, along with a fixed JSON context.
     */
    private static void share(long id, String state, String type, long expireOffset) {
        DB.execute(DBRoute.basedata, "MERGE INTO t_bas_share_url (fid, furl, fexpiretime, fsharetime, fstate, fsharetype,"
                + " fsharecontext_tag) KEY (fid) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, "kdshare.do",
                System.currentTimeMillis() + expireOffset, System.currentTimeMillis(), state, type, CONTEXT});
    }

    @Test
    void activeShareResolvesToItsFormUserAndAccount() {
        share(9_100_001L, "0", "1", 3_600_000L);
        // The key 9100001_100001 splits into row id 9100001 and account 100001; form, user and
        // language come from the stored context.
        ShareInfo info = ShareUrlService.getShareInfo("9100001_" + ACCOUNT);
        assertNotNull(info);
        assertEquals("bos_user", info.getFormId());
        assertEquals("1001", info.getShareUserId());
        assertEquals(ACCOUNT, info.getAccountId());
        assertEquals("zh_CN", info.getLangName());
    }

    @Test
    void expiredCancelledOrForeignSharesDoNotResolve() {
        // These rows are expired a second ago, set to state 1, or set to share type 0; each change
        // alone keeps a row from resolving.
        share(9_100_002L, "0", "1", -1_000L);
        share(9_100_003L, "1", "1", 3_600_000L);
        share(9_100_004L, "0", "0", 3_600_000L);
        assertNull(ShareUrlService.getShareInfo("9100002_" + ACCOUNT));
        assertNull(ShareUrlService.getShareInfo("9100003_" + ACCOUNT));
        assertNull(ShareUrlService.getShareInfo("9100004_" + ACCOUNT));
        share(9_100_005L, "0", "1", 3_600_000L);
        assertNull(ShareUrlService.getShareInfo("9100005_no-such-account"));
        assertNull(ShareUrlService.getShareInfo("9100005"));
    }
}
