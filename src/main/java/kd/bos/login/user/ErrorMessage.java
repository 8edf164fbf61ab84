package kd.bos.login.user;

/**
 * 错误信息
 */
public class ErrorMessage {
}
