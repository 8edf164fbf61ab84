/*
 * Content-Type values used when serving script and stylesheet template files.
 */
package kd.bos.login.utils;

/**
 * 输出模板文件时使用的 HTTP Content-Type
 */
public class ContentTypeConstants {

    public static final String CSS = "text/css";

    public static final String JS = "application/javascript";
}
