package gesture;

import android.content.Context;
import android.view.MotionEvent;

import compat.PointerCompat;

/**
 * Tracks one active pointer across several fingers and feeds its coordinates to the single-pointer
 * logic in the base class.
 */
public abstract class MultiPointerGestureDetector extends TouchGestureDetector{

    // The active pointer id. This can be used as a starting
    // pointer for onDrag(...) events.
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    // Index of the active pointer in the current event
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        int pointerId;

        // Masked so that POINTER_UP matches whatever pointer index is encoded in the action.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // We're done with this pointer
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int index = PointerCompat.getPointerIndex(ev.getAction());
                pointerId = ev.getPointerId(index);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose
                    // a new active pointer and adjust accordingly.
                    final int newPointerIndex = index == 0 ? 1 : 0;
                    // Focus jumps to the remaining pointer, so the next drag delta is measured
                    // from it and not from the finger that lifted.
                    activePointerId = ev.getPointerId(newPointerIndex);
                    focusX = ev.getX(newPointerIndex);
                    focusY = ev.getY(newPointerIndex);
                }
                break;
        }

        // With no active pointer, as after UP or CANCEL, pointer id 0 is looked up instead.
        if(activePointerId != MotionEvent.INVALID_POINTER_ID){
            pointerId = activePointerId;
        }else{
            pointerId = 0;
        }

        // Computed before calling super, so the base class reads this event's index through
        // getCurrentX and getCurrentY.
        activePointerIndex = ev.findPointerIndex(pointerId);

        return super.onTouchEvent(ev);
    }

    @Override
    float getCurrentX(MotionEvent event) {
        // If the stored index fails for this event, the coordinates of the event's first pointer
        // are used.
        try {
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    @Override
    float getCurrentY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }



}
