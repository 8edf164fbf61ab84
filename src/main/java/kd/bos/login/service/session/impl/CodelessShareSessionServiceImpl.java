/*
 * Reports whether a session's stored sessionType attribute is "2".
 */
package kd.bos.login.service.session.impl;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

public class CodelessShareSessionServiceImpl extends SessionServiceImpl{

    public boolean isNocodeShareSession(String sessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        // Returns false when the attribute map is empty or when sessionType is missing or holds
        // any value other than "2".
        Map<String, String> sessionMap = sessionDAO.getAttributesAsMap("sessionType");
        if(!ObjectUtils.isEmpty(sessionMap) && "2".equals(sessionMap.get("sessionType"))){
            return true;
        }
        return false;
    }
}
