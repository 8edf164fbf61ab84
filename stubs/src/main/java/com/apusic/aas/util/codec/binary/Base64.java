// Stand-in for the host platform: the application server's Base64 helper, handing on to commons-codec.
package com.apusic.aas.util.codec.binary;

public class Base64 {

    public static String encodeBase64String(byte[] data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
    }
}
