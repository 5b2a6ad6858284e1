package gesture;

import android.view.MotionEvent;

/**
 * TouchGestureDetector's implementation returns true from onTouchEvent for every event.
 */
public interface GestureDetector {

    /**
     * Analyzes the given motion event and if applicable triggers the appropriate callbacks on the
     * OnGestureListener supplied.
     *
     * @param ev The current motion event.
     * @return true if the event was handled.
     */
    boolean onTouchEvent(MotionEvent ev);

    /**
     * Indicates if the user is currently in the midst of dragging (ie. moving a
     * finger after holding down, but not yet removing the finger).
     *
     * @return true if user is currently dragging
     */
    boolean isDragging();

    /**
     * Indicates if the user is currently in the midst of scaling (ie. touching two fingers on a
     * surface and dragging each finger radially outwards).
     *
     * @return true if the user is currently scaling
     */
    boolean isInProgress();

    /**
     * Must be called before touch events arrive, because drag and fling callbacks are made without
     * a null check.
     */
    void setListener(OnGestureListener listener);
}
