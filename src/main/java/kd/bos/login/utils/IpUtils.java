/*
 * Checks whether an IP literal falls in any of several rules by turning addresses into unsigned
 * BigIntegers and comparing them within the same address family. Wildcard rules are rewritten as
 * start-end ranges. CIDR rules compare the bits left after dropping the host bits, ranges compare
 * numerically, and any other rule must equal the address exactly.
 */
package kd.bos.login.utils;

import java.math.BigInteger;
import java.net.InetAddress;

import com.google.common.net.InetAddresses;

/**
 * IP 范围匹配。每条规则可以是：单个地址、"起-止" 区间、CIDR（如 10.0.0.0/8）、带 * 通配的 IPv4（如 192.168.1.*）
 */
public class IpUtils {

    public static boolean judgeIpInRange(String ip, String[] ranges) {
        if (StringUtils.isBlank(ip) || ranges == null) {
            return false;
        }
        BigInteger target = toNumber(ip.trim());
        if (target == null) {
            return false;
        }
        int family = familyOf(ip.trim());
        for (String range : ranges) {
            if (range != null && StringUtils.isNotBlank(range) && inRange(target, family, range.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean inRange(BigInteger target, int family, String range) {
        if (range.contains("*")) {
            range = range.replace("*", "0") + "-" + range.replace("*", "255");
        }
        if (range.contains("/")) {
            String[] parts = range.split("/", 2);
            BigInteger base = toNumber(parts[0].trim());
            if (base == null || familyOf(parts[0].trim()) != family || !parts[1].trim().matches("\\d{1,3}")) {
                return false;
            }
            int prefix = Integer.parseInt(parts[1].trim());
            // A prefix wider than the address family rejects the rule instead of throwing.
            if (prefix > family) {
                return false;
            }
            int hostBits = family - prefix;
            return target.shiftRight(hostBits).equals(base.shiftRight(hostBits));
        }
        if (range.contains("-")) {
            String[] parts = range.split("-", 2);
            BigInteger start = toNumber(parts[0].trim());
            BigInteger end = toNumber(parts[1].trim());
            // Only the start address's family is compared with the target's; a bound that does not
            // parse rejects the rule.
            if (start == null || end == null || familyOf(parts[0].trim()) != family) {
                return false;
            }
            return target.compareTo(start) >= 0 && target.compareTo(end) <= 0;
        }
        BigInteger single = toNumber(range);
        return single != null && familyOf(range) == family && single.equals(target);
    }

    /** 地址位数：IPv4 为 32，IPv6 为 128 */
    private static int familyOf(String ip) {
        return InetAddresses.forString(ip).getAddress().length * 8;
    }

    /** 只解析字面地址，不做域名解析 */
    private static BigInteger toNumber(String ip) {
        // Host names are rejected here, so no DNS lookup happens and judgeIpInRange returns false
        // for them.
        if (!InetAddresses.isInetAddress(ip)) {
            return null;
        }
        InetAddress address = InetAddresses.forString(ip);
        return new BigInteger(1, address.getAddress());
    }
}
