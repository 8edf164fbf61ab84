/*
 * Contract for one request-handling step: it takes the request, response and target URL and
 * returns a HandleResult describing the outcome.
 */
package kd.bos.login.filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * 处理器
 *
 */
public interface HandleFilter {
    HandleResult doFilter(HttpServletRequest request, HttpServletResponse response,String gotoURL) throws IOException, ServletException;
}
