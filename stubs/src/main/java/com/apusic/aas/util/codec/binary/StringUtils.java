// Stand-in for the host platform: the application server's charset helper, handing on to commons-codec.
package com.apusic.aas.util.codec.binary;

public class StringUtils {

    public static byte[] getBytesUtf8(String s) {
        return org.apache.commons.codec.binary.StringUtils.getBytesUtf8(s);
    }
}
