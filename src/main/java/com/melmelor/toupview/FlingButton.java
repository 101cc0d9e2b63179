/*
 * Image button that tells a vertical swipe from a tap by keeping the touch-down point and, on
 * release, checking the vertical travel against the chosen direction. A swipe goes to the
 * OnFlingListener and is consumed; other events, and any swipe with no listener set, take the
 * superclass path, so clicks and long presses still work.
 */
package com.melmelor.toupview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class FlingButton extends AppCompatImageButton {
    private PointF startPoint;
    /**
     * True means a swipe must move down the screen (y grows); false, the default, means up.
     */
    private boolean flingDirection = false;
    private OnFlingListener flingListener = null;

    public FlingButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean isFling = false;
        boolean eventHandled = false;
        switch (motionEvent.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN:
                startPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                break;
            case android.view.MotionEvent.ACTION_UP:
                PointF endPoint = new PointF(motionEvent.getX(),motionEvent.getY());
                // Screen y grows downward, so a positive value is a downward move; e.g. down at y
                // 100 and up at y 130 gives 30, past the 20 px threshold.
                float movement = endPoint.y - startPoint.y;
                float offsetX = Math.abs(endPoint.x-startPoint.x);
                // A sideways drift of a full view width or more does not count as a swipe in
                // either direction.
                if(offsetX < getWidth()) {
                    if (flingDirection && movement > 20) {
                        isFling = true;
                    } else if (false == flingDirection && movement < -20) {
                        isFling = true;
                    }
                }
                break;
            default:
                break;
        }
        // When a swipe is reported, super.onTouchEvent is skipped for this UP event, so no click
        // follows; the press and its pending long press are ended here instead.
        if (isFling && null != flingListener) {
            setPressed(false);
            cancelLongPress();
            flingListener.onFling();
            eventHandled = true;
        } else {
            eventHandled = super.onTouchEvent(motionEvent);
        }
        return eventHandled;
    }

    public void setFlingDirect(int direct) {
        // Only 1 selects downward; any other value, such as 0 or -1, selects upward.
        flingDirection = (1 == direct)?true:false;
    }

    public void setOnFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    public interface OnFlingListener {
        public void onFling();
    }


}
