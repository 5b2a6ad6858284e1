/*
 * Declares debug and info logging calls, each taking a tag and a message and returning an int.
 */
package logging;

public interface Logger {
    int debug(String tag, String msg);
    int info(String tag, String msg);
}
