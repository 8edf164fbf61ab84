/*
 * Answers license questions for the login flow from the tenant database. hasYZJLicense checks
 * whether license group 103 has a positive total count. validateLicDate turns each expiry date in
 * T_LIC_LICENSE into reminder entries with the keys msg, days and overTime, using getPreDate for
 * the 30-day window and differentDays for the days remaining. getLicenseList turns each reminder
 * into two entries with differently prefixed messages. getProductList reports the product instance
 * code.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseService {
    private static final String DAYS = "days";
    private static Log logger = LogFactory.getLog(LicenseService.class);
    private static final String OVER_TIME = "overTime";
    private static final String MSG = "msg";
    private static final String BOS_LOGIN = "bos-login";
    //校验许可分组103是否有可用数量
    public static boolean hasYZJLicense(Account currentCenter) {
        // Stays false when there is no row, or when the first row's total is zero or negative.
        boolean hasRight = false;
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
        // A missing database configuration fails at once with configNotFound, before any
        // connection is opened.
        if(dataBaseProperties == null){
            throw new KDException(BosErrorCode.configNotFound,ErrorCodeUtils.getDBIntralError());
        }
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            String sql = "";
            int index = 1;
            int numbers = 2;
            sql = "SELECT ftotalcount from t_lic_licensedetail where fgroupid = 103;";

            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            // Only the first row returned is checked.
            if(rs.next()){
                int total = rs.getInt("ftotalcount");
                if(total>0){
                    hasRight = true;
                }
            }
        } catch (SQLException e) {
            // Both catch blocks rethrow as KDException with the cause attached, but without the
            // cause message in the text.
            throw new KDException(e, BosErrorCode.sQLConnection,  ErrorCodeUtils.getDBIntralError()  +
                    ErrorCodeUtils.getSlipSignerror());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection,  ErrorCodeUtils.getDBIntralError() +
                    ErrorCodeUtils.getSlipSignerror());
        } finally {
            SQLUtils.cleanup(rs, pstmt, conn);
        }
        return hasRight;
    }

    /**
     * 校验许可到期日期，已到期、30天内到期或未购买许可时返回提示信息
     *
     * @param accountIdParameter 账套id
     * @param tenantNo           租户号
     * @return 提示信息列表
     */
    public static List<Map<String, Object>> validateLicDate(String accountIdParameter, String tenantNo) {
        LoginLangUtils.getLang();
        List<Map<String, Object>> list = new ArrayList<>(8);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Resolves the account from the two arguments, not from the request context.
            Account currentAccount = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantNo).getAccount();
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            String sql = " SELECT lic.fexpdate FROM T_LIC_LICENSE lic  ";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            //当前系统时间
            long systemTime = System.currentTimeMillis();
            boolean hasLic = false;
            // Each license row is judged on its own, so several licenses can each add reminders.
            while (rs.next()) {
                hasLic = true;
                Map<String, Object> mpData = new HashMap<>(8);
                //失效日期
                Date expDate = rs.getTimestamp("fexpdate");
                //是否需要返回提示信息
                boolean flag = false;
                //失效日期时间戳
                long expTime = expDate.getTime();
                //已过期则提示购买，否则在到期前30天内提示剩余天数
                if (systemTime > expTime) {
                    // An expired license gets its own message, with days fixed at 0.
                    flag = true;
                    mpData.put(OVER_TIME, true);
                    mpData.put(MSG, ResManager.loadKDString("\u8bb8\u53ef\u5df2\u5230\u671f\uff0c\u8bf7\u53ca\u65f6\u8d2d\u4e70\u3002\u671f\u95f4\u53ef\u6b63\u5e38\u767b\u5f55\uff0c\u4f46\u65e0\u6cd5\u4f7f\u7528\u53d7\u8bb8\u53ef\u63a7\u5236\u7684\u529f\u80fd\u3002",
                            "ResetPasswordAction_40", BOS_LOGIN, new Object[0]));
                    mpData.put(DAYS, 0);
                } else {
                    mpData.put(OVER_TIME, true);
                    //到期前第30天的时间戳
                    Date preExpDate = getPreDate(expDate);
                    // Reminders begin once the current time passes the point exactly 30 calendar
                    // days before expiry. Before that, the entry is built but dropped because flag
                    // stays false.
                    long preTime = preExpDate.getTime();
                    //到期前第30天之前没有提醒
                    if (systemTime > preTime) {
                        flag = true;
                        // Days are counted by calendar date, not elapsed time: now late on day 69
                        // and expiry early on day 71 of the same year give 71 - 69 = 2, even
                        // though only about 26 hours remain.
                        int days = differentDays(new Date(systemTime), expDate);
                        String msg = String.format(ResManager.loadKDString("\u8bb8\u53ef\u8fd8\u6709%s\u5929\u5230\u671f\uff0c\u8bf7\u53ca\u65f6\u7eed\u8d39\u3002", "ResetPasswordAction_41",
                                BOS_LOGIN, new Object[0]), days);
                        mpData.put(MSG, msg);
                        // An expiry later on the current calendar day gives 0, which replaces the
                        // message with a separate same-day message.
                        if (days == 0) {
                            mpData.put(MSG, ResManager.loadKDString("\u8bb8\u53ef\u4eca\u5929\u5230\u671f\uff0c\u8bf7\u53ca\u65f6\u7eed\u8d39\u3002",
                                    "ResetPasswordAction_43", BOS_LOGIN, new Object[0]));
                        }
                        mpData.put(DAYS, days);
                    }
                }
                //返回提醒信息
                if (flag) {
                    // Only flagged entries are added, each as two prefixed copies.
                    list = getLicenseList(list, mpData);
                }
            }
            // A table with no license rows yields a single unprefixed entry with overTime false
            // and days 0.
            if (!hasLic) {
                Map<String, Object> mpData = new HashMap<>(8);
                mpData.put(OVER_TIME, false);
                mpData.put(MSG, ResManager.loadKDString("\u672a\u8d2d\u4e70\u8bb8\u53ef\uff0c\u8bf7\u8d2d\u4e70\u5e76\u540c\u6b65\u8bb8\u53ef\u3002", "ResetPasswordAction_39",
                        BOS_LOGIN, new Object[0]));
                mpData.put(DAYS, 0);
                list.add(mpData);
            }
        } catch (SQLException e) {
            // Errors are logged and the list gathered so far is returned, so a failure partway
            // through can give a partial or empty list.
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return list;
    }

    /**
     * Appends two entries for each reminder, formatting msg into a different prefix resource for i
     * = 0 and i = 1 and copying days and overTime. It returns the same list it was given.
     */
    private static List<Map<String, Object>> getLicenseList(List<Map<String, Object>> list, Map<String, Object> mpData) {
        for (int i = 0; i <= 1; i++) {
            Map<String, Object> data = new HashMap<>(8);
            if (i == 0) {
                String format = String.format(ResManager.loadKDString("\u91d1\u8776\u4e91\u661f\u701a%s", "LoginUtils_25",
                        LicenseService.BOS_LOGIN, new Object[0]), mpData.get(LicenseService.MSG));
                data.put(LicenseService.MSG, format);
            } else {
                String format = String.format(ResManager.loadKDString("\u91d1\u8776\u4e91\u82cd\u7a79%s", "LoginUtils_8",
                        LicenseService.BOS_LOGIN, new Object[0]), mpData.get(LicenseService.MSG));
                data.put(LicenseService.MSG, format);
            }
            data.put(LicenseService.DAYS, mpData.get(LicenseService.DAYS));
            data.put(LicenseService.OVER_TIME, mpData.get((LicenseService.OVER_TIME)));
            list.add(data);
        }
        return list;
    }

    //到期前第30天时间
    private static Date getPreDate(Date holdDate) {
        // Subtracts 30 calendar days in the default time zone, so across a daylight-saving change
        // the gap may not be exactly 30 × 24 hours.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(holdDate);
        calendar.add(Calendar.DATE, -30);
        java.util.Date utilDate = calendar.getTime();
        Date date = new Date(utilDate.getTime());
        return date;
    }

    /**
     * <li>判断两个时间相隔的天数
     *
     * @return int
     */
    public static int differentDays(Date date1, Date date2) {
        // Counts calendar-day boundaries from date1 to date2 in the default time zone and ignores
        // the time of day.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        //不在同一年
        if (year1 != year2) {
            // For different years, it adds the full length of each year from year1 up to year2 -
            // 1, then the day-of-year difference; for example, day 360 of a common year to day 5
            // of the next year gives 365 + (5 - 360) = 10.
            int timeDistance = 0;
            for (int i = year1; i < year2; i++) {
                // Gregorian leap-year rule: a year divisible by 4 but not by 100, or divisible by
                // 400.
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
                    timeDistance += 366;
                } else // 不是闰年
                {
                    timeDistance += 365;
                }
            }

            return timeDistance + (day2 - day1);
        } else //在同一年
        {
            // Within the same year this is the plain day-of-year difference, which is negative
            // when date2 comes earlier.
            return day2 - day1;
        }
    }

    /**
     * 获取产品实例信息
     *
     * @param currentAccount
     * @return 产品信息列表
     */

    public static List<Map<String, Object>> getProductList( Account currentAccount) {
        List<Map<String, Object>> result = new ArrayList<>(8);
        // Only the product instance code is copied, and clientId and clientSecret are set to empty
        // strings. Null or empty product info gives an empty list.
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        if (productInfo != null && productInfo.size() > 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("prod_inst_code", productInfo.get("prodInstCode"));
            map.put("clientId", "");
            map.put("clientSecret", "");
            result.add(map);

        }
        return result;
    }

}
