/*
 * Three login modes as bare constants, with no data or behavior.
 */
package kd.bos.login;

/**
 * 请求采用的登录方式：云之家（默认）、移动端、独立部署（标准登录页）。
 */
public enum LoginType {
    YUNZHIJIA,
    MOBILE,
    STANDALONE
}
