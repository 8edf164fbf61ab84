/*
 * Maps a scan type to a new strategy object: WEIXIN_WORK gives WxWorkStrategy and CLOUD_HUB gives
 * YzjScanStrategy. A null or any other type is logged at info level and returns null, so callers
 * must null-check the result.
 */
package kd.bos.login.thirdauth.app.qrcode.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.qrcode.ScanEnum;
import kd.bos.login.thirdauth.app.qrcode.ScanStrategy;
import kd.bos.login.thirdauth.app.qrcode.WxWorkStrategy;
import kd.bos.login.thirdauth.app.qrcode.YzjScanStrategy;

public class ScanStrategyFactory {
    private static final Log logger = LogFactory.getLog(ScanStrategyFactory.class);

    public static ScanStrategy getScanStrategy(ScanEnum scanType) {
        if (scanType == null) {
            logger.info("scanType is null");
            return null;
        }
        switch (scanType) {
            case WEIXIN_WORK:
                return new WxWorkStrategy();
            case CLOUD_HUB:
                return new YzjScanStrategy();
            default:
                logger.info("unsupport scanType:" + scanType);
                return null;
        }
    }
}
