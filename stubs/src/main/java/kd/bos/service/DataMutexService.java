// Stand-in for the host platform: its network mutex service, which frees the data locks of a user's older sessions.
package kd.bos.service;

/**
 * The business forms that take data locks are the host's, and none runs here: a re-login has no lock to free.
 */
public class DataMutexService {

    public void releaseByReLogin() {
    }
}
