// Stand-in for the host platform: the module's logger, handing every call on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(Throwable t) {
        logger.warn(String.valueOf(t), t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t), t);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }
}
