/*
 * Pans, zooms and flings a chart by editing one Matrix and reapplying it to the ImageView. Touches
 * go to a GestureDetector from GestureDetectorFactory, whose listener translates or scales the
 * matrix. A fling starts an OverScroller, and flingStep replays its motion frame by frame. A new
 * touch, a new fling or destruction stops any running fling first, so only one flingStep chain is
 * posted at a time.
 */
package com.cyvirel.taiwanpostmailbox.func.viewer;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwanpostmailbox.R;

import gesture.GestureDetector;
import gesture.GestureDetectorFactory;
import gesture.OnGestureListener;

/**
 * Shows the 3-digit zip chart, which can be dragged, pinched and flung.
 */
public class ImageViewActivity extends AppCompatActivity {

    /**
     * Applied to the image view after every change; it starts as identity, so the chart first
     * shows at its top-left corner.
     */
    private final Matrix imageMatrix = new Matrix();
    private ImageView imageView;
    private GestureDetector gestureDetector;
    private OverScroller scroller;
    private int lastFlingX;
    private int lastFlingY;

    /**
     * Moves the image by the scroller's progress since the previous frame, until the fling ends.
     */
    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset turns false once the fling has decayed or been force-finished,
            // which ends the self-reposting chain.
            if (!scroller.computeScrollOffset())
                return;

            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            // The scroller reports positions from the 0,0 origin onFling gave it, so only the
            // change since the last frame is applied.
            translate(x - lastFlingX, y - lastFlingY);
            lastFlingX = x;
            lastFlingY = y;
            // Reposting on the next animation frame keeps the motion in step with the display.
            imageView.postOnAnimation(this);
        }
    };

    /**
     * Drags translate the matrix, pinches scale it about their focus and flings carry it on.
     */
    private final OnGestureListener gestureListener = new OnGestureListener() {
        @Override
        public void onDrag(float dx, float dy) {
            translate(dx, dy);
        }

        @Override
        public void onScale(float focusX, float focusY, float scaleFactor) {
            // Scaling about the focus keeps the point between the fingers fixed on screen; no zoom
            // limit is applied.
            imageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            imageView.setImageMatrix(imageMatrix);
        }

        /**
         * The velocities arrive sign-reversed, so they are negated to keep the image moving in
         * the finger's direction.
         */
        @Override
        public void onFling(float x, float y, float vX, float vY) {
            stopFling();
            // Reset to the same 0,0 origin the new fling starts from, or the first step would jump
            // by the old offset.
            lastFlingX = 0;
            lastFlingY = 0;
            // The unbounded limits mean the fling is never clamped and stops only through
            // friction.
            scroller.fling(0, 0, Math.round(-vX), Math.round(-vY), Integer.MIN_VALUE,
                    Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            imageView.postOnAnimation(flingStep);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        scroller = new OverScroller(this);
        gestureDetector = GestureDetectorFactory.create(this, gestureListener);
        imageView = findViewById(R.id.zip3_image);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new touch stops any fling still carrying the image.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    stopFling();
                }
                // The detector's answer decides whether this view consumes the touch stream.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps flingStep from running after the activity is gone.
        stopFling();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void translate(float dx, float dy) {
        // postTranslate applies after any scale already in the matrix, so dx and dy stay in screen
        // pixels at every zoom.
        imageMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(imageMatrix);
    }

    private void stopFling() {
        scroller.forceFinished(true);
        imageView.removeCallbacks(flingStep);
    }
}
