package gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import logging.LogFactory;

/**
 * Abstract base class for detecting gestures from touch events.
 */
public abstract class TouchGestureDetector implements GestureDetector {

    /**
     * Set before any events arrive: onTouchEvent calls it without a null check once a drag or
     * fling starts.
     */
    protected OnGestureListener listener;

    /**
     * Last point reported to the listener. Subclasses may move it when the tracked pointer
     * changes, so the next delta starts from there.
     */
    float focusX;
    float focusY;
    final float minimumFlingVelocity;
    final float touchSlop;

    private VelocityTracker velocityTracker;
    private boolean isDragging;

    /**
     * Both thresholds are already scaled to the display's density, so they are in pixels.
     */
    public TouchGestureDetector(Context context) {
        final ViewConfiguration configuration =
                ViewConfiguration.get(context);
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Analyzes the given motion event and if applicable triggers the appropriate callbacks on the
     * OnGestureListener supplied.
     *
     * @param ev The current motion event.
     * @return always true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The raw action is not masked. Secondary-pointer down and up events carry index bits and
        // match no case here.
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture gets a new tracker, which is recycled and cleared on UP or CANCEL.
                velocityTracker = VelocityTracker.obtain();
                if (velocityTracker != null)
                    velocityTracker.addMovement(ev);
                else
                    LogFactory.getLogger().debug("CupcakeGestureDetector", "Velocity tracker is null");

                focusX = getCurrentX(ev);
                focusY = getCurrentY(ev);
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = getCurrentX(ev);
                final float y = getCurrentY(ev);
                final float dx = x - focusX;
                final float dy = y - focusY;

                // The slop test is measured from the down point, for example dx 3 and dy 4 gives
                // 5. Once passed, dragging stays true until the next DOWN.
                if (!isDragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    isDragging = (Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop);
                }

                if (isDragging) {
                    listener.onDrag(dx, dy);

                    // Focus only advances while dragging. The first onDrag therefore carries the
                    // whole distance moved since DOWN.
                    focusX = x;
                    focusY = y;

                    // Moves made before the slop is crossed are not added to the tracker.
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    if (velocityTracker != null) {
                        focusX = getCurrentX(ev);
                        focusY = getCurrentY(ev);
                        velocityTracker.addMovement(ev);

                        // Compute velocity
                        velocityTracker.computeCurrentVelocity(1000);

                        float vX = velocityTracker.getXVelocity();
                        float vY = velocityTracker.getYVelocity();

                        // A fling needs only one axis to reach the threshold. The listener gets
                        // both velocities with their signs reversed.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumFlingVelocity) {
                            listener.onFling(
                                    focusX, focusY, -vX, -vY);

                        }
                    }
                }

                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }

        // Every event is consumed, whether or not it produced a callback.
        return true;
    }

    /**
     * Return the x-coordinate of the detector's chased pointer (a finger or mouse click).
     *
     * @param ev The current motion event.
     * @return the x-coordinate of the detector's current point.
     */
    abstract float getCurrentX(MotionEvent ev);

    /**
     * Return the y-coordinate of the detector's chased pointer (a finger or mouse click).
     *
     * @param ev The current motion event.
     * @return the y-coordinate of the detector's current point.
     */
    abstract float getCurrentY(MotionEvent ev);

    @Override
    public boolean isDragging() {
        return isDragging;
    }

    @Override
    public void setListener(OnGestureListener listener) {
        this.listener = listener;
    }
}
