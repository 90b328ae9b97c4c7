package app.logging;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * overrideClass is never assigned here, so create always builds a JulLogger.
 */
public class LoggerFactory {
    private static final String bundleName = "gc.c";


    private static String overrideClass = null;
    private static String defaultClass = null;

    static {
        defaultClass = defaultClass = JulLogger.class.getName();
    }

    /**
     * Creates a new LogFacade instance, using the override class if one is
     * set and the default class otherwise.
     *
     * This method calls {@link LogFacade#init} before
     * returning the instance.
     * @param baseName base name of the resource bundle handed to the logger
     * @param aName name of the underlying logger
     * @return The LogFacade instance
     * @throws MissingResourceException if the logging class cannot be
     * located or instantiated
     */
    public static LogFacade create(String baseName, final String aName) {
        String cName = (overrideClass == null ? defaultClass : overrideClass);
        // getBundle runs first, so a missing bundle throws before any class is loaded. The logger
        // starts with a null prefix until setPrefix is called.
        LogFacade d = instantiate(cName,
                ResourceBundle.getBundle(baseName), aName, null);

        if (d == null) {
            throw new MissingResourceException("Error locating the logging class",
                    LoggerFactory.bundleName, aName);
        } else {
            return d;
        }
    }

    /**
     * Returns null when the class cannot be found or constructed, which create turns into a
     * MissingResourceException. Exceptions thrown by init are not caught. The class needs an
     * accessible no-argument constructor.
     */
    private static LogFacade instantiate(String cName,
                                         ResourceBundle bundle, String aName, String prefix) {
        LogFacade result = null;

        Class clazz;
        try {
            clazz = Class.forName(cName);
        } catch (NoClassDefFoundError | ClassNotFoundException e) {
            return null;
        }
        try {
            result = (LogFacade) clazz.newInstance();
        } catch (IllegalAccessException | InstantiationException | ExceptionInInitializerError | SecurityException e) {
            return null;
        }

        if (result != null) {
            result.init(bundle, aName, prefix);
        }
        return result;
    }
}
