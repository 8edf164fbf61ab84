/*
 * Hook to post-process a list of data-center maps; the default returns null.
 */
package kd.bos.login.service;

import java.util.List;
import java.util.Map;

public interface ILoginExtService {

    default List<Map<String, Object>> handleDatacenter(List<Map<String, Object>> data) {
        return null;
    }
}
