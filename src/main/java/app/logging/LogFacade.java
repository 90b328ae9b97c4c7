/*
 * Logging contract with int levels: every message call names its source class and method, and init
 * must supply the bundle, logger name and prefix before use.
 */
package app.logging;

import java.util.ResourceBundle;

public interface LogFacade {

    /**
     * JulLogger treats 1 as most severe and 7 as least.
     */
    boolean isLoggable(int level);

    void trace(String srcClass, String srcMethod, String msg);

    void debug(String srcClass, String srcMethod, String msg);

    void debugFormat(String srcClass, String srcMethod, String msg, Object[] params);

    void debugThrowable(String srcClass, String srcMethod, String msg, Object[] params, Throwable t);

    void warn(String srcClass, String srcMethod, String msg, Object[] params, Throwable t);

    void error(String srcClass, String srcMethod, String msg, Object[] params);

    void init(ResourceBundle bundle, String loggerName, String prefix);

    void setPrefix(String prefix);
}
