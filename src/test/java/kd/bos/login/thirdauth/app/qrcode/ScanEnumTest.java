/*
 * Looks up ScanEnum constants by their own getValue strings, and checks that null, an unknown
 * value and an empty string give null or false rather than an exception.
 */
package kd.bos.login.thirdauth.app.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 扫码回调按 scantype 选择渠道：已知值取到对应渠道，未知或缺省时为 null（由调用方落到云之家）。
 */
class ScanEnumTest {

    @Test
    void looksUpScanTypeByValue() {
        assertEquals(ScanEnum.WEIXIN_WORK, ScanEnum.getScanEnmuByType(ScanEnum.WEIXIN_WORK.getValue()));
        assertEquals(ScanEnum.CLOUD_HUB, ScanEnum.getScanEnmuByType(ScanEnum.CLOUD_HUB.getValue()));
        assertTrue(ScanEnum.isExist(ScanEnum.WEIXIN_WORK.getValue()));

        assertNull(ScanEnum.getScanEnmuByType(null));
        assertNull(ScanEnum.getScanEnmuByType("WEIXIN_WORK_X"));
        // isExist on an empty string returns false, the same as for an unknown value.
        assertFalse(ScanEnum.isExist(""));
    }
}
