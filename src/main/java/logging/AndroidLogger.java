/*
 * Implements Logger by passing debug and info calls to Android's Log and returning its result.
 */
package logging;

import android.util.Log;

public class AndroidLogger implements Logger {

    @Override
    public int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    @Override
    public int info(String tag, String msg) {
        return Log.i(tag, msg);
    }
}
