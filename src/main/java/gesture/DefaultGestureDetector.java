/*
 * Wraps the base detector so a ScaleGestureDetector also sees each event and forwards valid pinch
 * factors to the same listener.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch scaling on top of the multi-pointer drag and fling handling.
 */
public class DefaultGestureDetector extends MultiPointerGestureDetector {

    private final ScaleGestureDetector scaleDetector;

    public DefaultGestureDetector(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is relative to the previous handled scale event, so applying
                        // each one in turn gives the total zoom.
                        float scaleFactor = detector.getScaleFactor();

                        // Factors that would corrupt the listener's matrix are skipped.
                        if (!Float.isNaN(scaleFactor) && !Float.isInfinite(scaleFactor)) {
                            listener.onScale(detector.getFocusX(), detector.getFocusY(),
                                    scaleFactor);
                        }
                        // Returning true, even for a skipped factor, marks the step as consumed,
                        // so the detector measures the next factor from the current span.
                        return true;
                    }
                });
    }

    /**
     * The scale detector sees every event first, then the drag and fling logic runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean isInProgress() {
        // Reports only whether a pinch is active; drags and flings do not count.
        return scaleDetector.isInProgress();
    }
}
