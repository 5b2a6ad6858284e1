/*
 * Extracts the pointer index from a packed action code.
 */
package compat;

import android.view.MotionEvent;

/**
 * Utility class for reading pointer information packed into motion event actions.
 */
public abstract class PointerCompat {

    /**
     * Returns the pointer index encoded in a POINTER_DOWN or POINTER_UP action.
     */
    public static int getPointerIndex(int action) {
        // Action 0x0105 gives (0x0105 & 0xff00) >> 8 = 1.
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
