/*
 * Adapts LogFacade calls to java.util.logging, with levels given as ints 1 to 7 and messages
 * either localized through a ResourceBundle or logged verbatim. init must run before any logging
 * method, because it binds the JUL logger that every path dereferences, and it supplies the bundle
 * and the prefix. logAt and logAtDefault check the level first, then hand off to the private log.
 * log formats the text, puts the prefix in front and builds a LogRecord carrying the source class
 * and method, the logger name and any throwable.
 */
package app.logging;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JulLogger implements LogFacade {

    /**
     * Null until init runs; isLoggable, logAt and logAtDefault all call it, so calling them first
     * fails.
     */
    private Logger logger;

    private ResourceBundle bundle;

    /**
     * Bundle used by logAtDefault; init sets it to the same bundle as the bundle field, so both
     * logging paths localize alike.
     */
    private ResourceBundle defaultBundle;

    /**
     * Read in init from the bundle under the key "0"; a bundle without that key makes init throw
     * MissingResourceException.
     */
    private String resourcePrefix;

    /**
     * Put before every message as "prefix: "; set by init and replaceable later through setPrefix.
     */
    private String prefix;

    private String loggerName;

    public JulLogger(){
        logger = null;
        bundle = null;
        defaultBundle = null;
        resourcePrefix = null;
        prefix = null;
        loggerName = null;
    }

    /**
     * Localizes the passed <var>key</var>.  If a localized message is not
     * found, the key is returned.
     * @param bundle bundle in which to search for key
     * @param key The key to localize
     * @return the localized key or if a localized version is not found, the
     * the key is returned as-is.
     */
    private String localize(ResourceBundle bundle, String key) {
        // Only a MissingResourceException is caught, so a key absent from the bundle falls back to
        // the key text itself.
        String result;
        try {
            result = bundle.getString(key);
        } catch (MissingResourceException mre) {
            // return the key
            result = key;
        }
        return result;
    }

    private void log(Level level, String srcClass, String srcMethod, String resourcePrefix,
                     ResourceBundle bundle,
                     String key, Object params[], Throwable t) {

        String msg;
        // Keys containing this run of equals signs are logged as given, skipping both the bundle
        // lookup and MessageFormat, so braces or quotes in them are not treated as pattern syntax.
        if (key.contains("=====")) {
            msg = key;
        } else {
            // Example: a bundle entry "Saved {0} items" with params {3} gives "Saved 3 items"; a
            // key missing from the bundle is itself used as the pattern.
            msg = MessageFormat.format(localize(bundle, key), params);
        }

        // For a prefix "net" and message "up", the record text is "net: up".
        LogRecord record = new LogRecord(level, prefix + ": " + msg);
        record.setSourceClassName(srcClass);
        record.setSourceMethodName(srcMethod);
        record.setLoggerName(loggerName);
        if (t != null) {
            record.setThrown(t);
        }
        logger.log(record);
    }

    /**
     * Maps 1 to SEVERE, 2 to WARNING, 3 to INFO, 4 to CONFIG, 5 to FINE, 6 to FINER and 7 to
     * FINEST; any other value leaves the result null.
     */
    private Level toLevel(int aLevel) {
        Level result = null;
        switch(aLevel) {
            case 1:
                result = Level.SEVERE;
                break;
            case 2:
                result = Level.WARNING;
                break;
            case 3:
                result = Level.INFO;
                break;
            case 4:
                result = Level.CONFIG;
                break;
            case 5:
                result = Level.FINE;
                break;
            case 6:
                result = Level.FINER;
                break;
            case 7:
                result = Level.FINEST;
                break;
        }
        return result;
    }


  /*
   * Interface Methods:
   */

    public void trace(String srcClass, String srcMethod, String msg) {
        // Level 6 maps to FINER; the debug variants use 5, which maps to FINE, and all of these go
        // through defaultBundle.
        logAtDefault(6, srcClass, srcMethod, msg, null, null);
    }

    /**
     * Binds the JUL logger of the given name, installs the bundle for both logging paths and reads
     * resourcePrefix, which throws if the bundle lacks key "0".
     */
    public void init(ResourceBundle bundle, String loggerName, String prefix) {
        defaultBundle = this.bundle;
        this.prefix = prefix;
        this.loggerName = loggerName;
        this.logger = Logger.getLogger(loggerName);
        this.bundle = bundle;
        this.defaultBundle = bundle;
        this.resourcePrefix = bundle.getString("0");
    }

    public void debug(String srcClass, String srcMethod, String msg) {
        logAtDefault(5, srcClass, srcMethod, msg, null, null);
    }

    public void setPrefix(String prefix){
        this.prefix = prefix;
    }

    public void debugThrowable(String srcClass, String srcMethod, String msg, Object[] params, Throwable t) {
        logAtDefault(5, srcClass, srcMethod, msg, params, t);
    }

    public void error(String srcClass, String srcMethod, String msg, Object[] params) {
        logAt(1, srcClass, srcMethod, msg, params, null);
    }

    public void debugFormat(String srcClass, String srcMethod, String msg, Object[] params) {
        logAtDefault(5, srcClass, srcMethod, msg, params, null);
    }

    public boolean isLoggable(int aLevel) {
        return (logger.isLoggable(toLevel(aLevel)));
    }

    public void warn(String srcClass, String srcMethod, String msg, Object[] params,
                     Throwable t) {
        logAt(2, srcClass, srcMethod, msg, params, t);
    }

    public void logAt(final int aLevel, final String srcClass, final String srcMethod,
                      final String msg, final Object params[], final Throwable t) {
        // The level check comes before log, so disabled levels skip both the bundle lookup and the
        // formatting.
        Level level = toLevel(aLevel);
        if (logger.isLoggable(level)) {
            log(level, srcClass, srcMethod, resourcePrefix, bundle,
                    msg, params, t);
        }
    }

    public void logAtDefault(final int aLevel, final String srcClass, final String srcMethod,
                             final String msg, final Object params[], final Throwable t) {
        Level level = toLevel(aLevel);
        if (logger.isLoggable(level)) {
            log(level, srcClass, srcMethod, resourcePrefix, defaultBundle,
                    msg, params, t);
        }
    }

}
