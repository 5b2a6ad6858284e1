/*
 * Feeds synthetic touch events to ImageViewActivity's zip3 image and reads the translation and
 * scale back from the view's image matrix. send builds single- or multi-pointer MotionEvents whose
 * times are offsets from the downTime taken in setUp, so all of a test's events form one gesture.
 * The tests cover a drag, a pinch, a fling and a hand-over between two fingers.
 */
package com.cyvirel.taiwanpostmailbox.func.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.ImageView;

import com.cyvirel.taiwanpostmailbox.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    private ImageView image;
    /**
     * The down time shared by every event of the gesture; each event's time is downTime plus its
     * dt.
     */
    private long downTime;

    @Before
    public void setUp() {
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
        image = activity.findViewById(R.id.zip3_image);
        downTime = SystemClock.uptimeMillis();
    }

    /** Dispatches an event at downTime + dt; ids and x, y pairs describe the pointers. */
    private void send(long dt, int action, int[] ids, float... xy) {
        // ids[i] goes with xy[2i] and xy[2i+1], so xy must hold twice as many values as ids.
        PointerProperties[] props = new PointerProperties[ids.length];
        PointerCoords[] coords = new PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new PointerProperties();
            props[i].id = ids[i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coordinates come metaState 0, buttonState 0, precision 1 on both axes, then
        // deviceId, edgeFlags, source and flags all 0.
        MotionEvent ev = MotionEvent.obtain(downTime, downTime + dt, action, ids.length, props,
                coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        image.dispatchTouchEvent(ev);
        // obtain takes the event from a pool, so it is handed back after dispatch.
        ev.recycle();
    }

    private void send(long dt, int action, float x, float y) {
        send(dt, action, new int[]{0}, x, y);
    }

    private float value(int index) {
        float[] values = new float[9];
        // getValues fills the nine matrix values row by row, and Matrix.MTRANS_X and the like
        // index into them.
        image.getImageMatrix().getValues(values);
        return values[index];
    }

    @Test
    public void dragMovesImageWithFinger() {
        send(0, MotionEvent.ACTION_DOWN, 100, 100);
        send(100, MotionEvent.ACTION_MOVE, 140, 100);
        // Only the change after the first move is compared exactly. The finger goes from (140,100)
        // to (170,130), which is +30 on each axis.
        float x = value(Matrix.MTRANS_X);
        float y = value(Matrix.MTRANS_Y);
        assertTrue(x > 0);
        send(200, MotionEvent.ACTION_MOVE, 170, 130);
        assertEquals(x + 30, value(Matrix.MTRANS_X), 0.01f);
        assertEquals(y + 30, value(Matrix.MTRANS_Y), 0.01f);
    }

    @Test
    public void pinchScalesImage() {
        int[] ids = {0, 1};
        send(0, MotionEvent.ACTION_DOWN, 60, 200);
        // The pointer index 1 is shifted into the action's index bits, so this event puts down the
        // second finger.
        send(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                ids, 60, 200, 260, 200);
        for (int i = 1; i <= 4; i++) {
            // The fingers spread apart from 200 px to 200 + 40 × 4 = 360 px, a ratio of 1.8. The
            // test only asks for a scale above 1.1.
            send(10 + 20 * i, MotionEvent.ACTION_MOVE, ids, 60 - 20 * i, 200, 260 + 20 * i, 200);
        }
        assertTrue(value(Matrix.MSCALE_X) > 1.1f);
    }

    @Test
    public void flingKeepsImageMovingAfterLift() {
        send(0, MotionEvent.ACTION_DOWN, 100, 100);
        // The finger moves 30 px every 10 ms, reaching 190 at 30 ms, and lifts at 220 at 40 ms.
        for (int i = 1; i <= 3; i++) {
            send(10 * i, MotionEvent.ACTION_MOVE, 100 + 30 * i, 100);
        }
        send(40, MotionEvent.ACTION_UP, 220, 100);
        // idleFor moves the clock forward three seconds and runs every frame posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The finger travelled 120 px in all, from 100 to 220. A translation past 170 shows that
        // the image kept moving after the lift.
        assertTrue(value(Matrix.MTRANS_X) > 120 + 50);
    }

    @Test
    public void liftingTrackedFingerHandsOverWithoutJump() {
        int[] ids = {0, 1};
        send(0, MotionEvent.ACTION_DOWN, 100, 100);
        send(100, MotionEvent.ACTION_MOVE, 130, 100);
        send(200, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                ids, 130, 100, 300, 300);
        // POINTER_UP with no index bits lifts pointer index 0, finger id 0, which is the finger
        // the drag followed.
        send(300, MotionEvent.ACTION_POINTER_UP, ids, 130, 100, 300, 300);
        float x = value(Matrix.MTRANS_X);
        float y = value(Matrix.MTRANS_Y);
        // The remaining finger, id 1, moves from (300,300) to (320,310). The image moves by
        // exactly 20 and 10, so switching to a finger at another spot causes no jump.
        send(400, MotionEvent.ACTION_MOVE, new int[]{1}, 320, 310);
        assertEquals(x + 20, value(Matrix.MTRANS_X), 0.01f);
        assertEquals(y + 10, value(Matrix.MTRANS_Y), 0.01f);
    }
}
