package gesture;

/**
 * Fling velocities arrive from TouchGestureDetector in pixels per second, sign-reversed relative
 * to finger motion.
 */
public interface OnGestureListener {

    void onScale(float focusX, float focusY, float scaleFactor);

    /**
     * Called when the user lifts their finger fast enough to fling
     *
     * @param x Last x position of the pointer
     * @param y Last y position of the pointer
     * @param vX Velocity in x
     * @param vY Velocity in y
     */
    void onFling(float x, float y, float vX, float vY);

    /**
     * Called when the user is dragging their finger over the surface.
     *
     * @param x The change in x since the last event
     * @param y The change in y since the last event
     */
    void onDrag(float x, float y);

}
