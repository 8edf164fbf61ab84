/*
 * Fixes the accepted forms of phone numbers, email addresses and the IP rules of IP control. A
 * rule is an exact address, a range a-b, a CIDR block or a wildcard in the last octet.
 */
package kd.bos.login.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidationUtilsTest {

    @Test
    void phoneAcceptsMainlandAndCountryCodeForms() {
        assertTrue(ValidationUtils.isPhone("13800138000"));
        assertTrue(ValidationUtils.isPhone("86-13800138000"));
        assertTrue(ValidationUtils.isPhone("852-91234567"));
        // A mainland number whose second digit is 2 is refused, and so is one of only 10 digits.
        assertFalse(ValidationUtils.isPhone("12800138000"));
        assertFalse(ValidationUtils.isPhone("1380013800"));
        assertFalse(ValidationUtils.isPhone("administrator"));
        assertFalse(ValidationUtils.isPhone("user@example.com"));
        assertFalse(ValidationUtils.isPhone(null));
    }

    @Test
    void emailNeedsLocalPartDomainAndTld() {
        assertTrue(ValidationUtils.isEmail("zhang.san@example.com"));
        assertTrue(ValidationUtils.isEmail("a+b@mail.example.cn"));
        assertFalse(ValidationUtils.isEmail("13800138000"));
        // A missing top-level domain, an empty local part, a space or empty input each fail.
        assertFalse(ValidationUtils.isEmail("zhangsan@example"));
        assertFalse(ValidationUtils.isEmail("@example.com"));
        assertFalse(ValidationUtils.isEmail("a b@example.com"));
        assertFalse(ValidationUtils.isEmail(""));
    }

    @Test
    void ipRangeRulesOfIpControl() {
        String[] rules = {"10.1.1.5", "192.168.1.10-192.168.1.20", "172.16.0.0/12", "192.168.2.*"};
        assertTrue(IpUtils.judgeIpInRange("10.1.1.5", rules));
        assertTrue(IpUtils.judgeIpInRange("192.168.1.15", rules));
        assertTrue(IpUtils.judgeIpInRange("172.31.255.1", rules));
        assertTrue(IpUtils.judgeIpInRange("192.168.2.200", rules));
        assertFalse(IpUtils.judgeIpInRange("192.168.1.21", rules));
        assertFalse(IpUtils.judgeIpInRange("172.32.0.1", rules));
        assertFalse(IpUtils.judgeIpInRange("10.1.1.6", rules));
        assertFalse(IpUtils.judgeIpInRange("not-an-ip", rules));
    }
}
