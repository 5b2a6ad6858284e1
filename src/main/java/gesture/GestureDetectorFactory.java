package gesture;

import android.content.Context;

/**
 * Utility class for getting the default implementation of {@link GestureDetector}
 */
public abstract class GestureDetectorFactory {

    /**
     * Always builds a DefaultGestureDetector and attaches the listener before returning it.
     */
    public static GestureDetector create(Context context, OnGestureListener listener){
        GestureDetector detector = new DefaultGestureDetector(context);
        detector.setListener(listener);
        return detector;
    }

}
