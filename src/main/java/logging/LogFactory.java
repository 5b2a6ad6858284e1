/*
 * Holds one AndroidLogger, created when the class loads, and returns that same instance to every
 * caller.
 */
package logging;

public abstract class LogFactory {
    private static Logger logger = new AndroidLogger();
    public static Logger getLogger() {
        return  logger;
    }
}
