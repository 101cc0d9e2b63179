/*
 * A frame layout that the user can fling sideways to dock against one of two sibling bars. Every
 * touch it receives goes into a GestureDetector that uses this view as its own listener; only
 * onFling reacts, and the other callbacks do nothing.
 */
package com.melmelor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bms.bmspix.R;

public class PanelContainer extends FrameLayout implements GestureDetector.OnGestureListener  {
    private final GestureDetector detector = new GestureDetector(this);

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public void onShowPress(MotionEvent e) {
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A fling counts when the horizontal speed beats the vertical speed and exceeds 150 px per
     * second. A leftward fling anchors the panel right of leftBar, and a rightward fling anchors
     * it left of rightBar. The cast needs a RelativeLayout parent, and the params are reapplied
     * even when no rule changed.
     */
    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 150.0f) {
            if (velocityX < 0.0f) {
                lp.removeRule(RelativeLayout.LEFT_OF);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.leftBar);
            } else {
                lp.removeRule(RelativeLayout.RIGHT_OF);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.rightBar);
            }
        }
        setLayoutParams(lp);
        postInvalidate();
        return true;
    }

    public PanelContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        this.detector.onTouchEvent(event);
        return true;
    }

    @Override // android.view.ViewGroup
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
