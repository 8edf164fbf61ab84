package kd.bos.login.service.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.session.dto.SessionParams;

/**
 * Description: 管理用户会话中心，负责生产新会话、复用旧会话<br/>.
 */
public interface SessionService {

    //关联一个总线实现
    void listenSessionEvent(Object listener);

    //生产会话ID
    String createNewSession(HttpServletRequest request, HttpServletResponse response, Account account, SessionParams sessionParams);

    //获取会话ID（复用旧会话）
    String getSession(HttpServletRequest request, HttpServletResponse response, Account account, SessionParams sessionParams);
}
