/*
 * Lets single rows of a list slide sideways: the touched row's child is scrolled horizontally with
 * the finger, kept within 0 to maxScroll, and on release is snapped shut or opened to a third of
 * maxScroll. onInterceptTouchEvent records the down point and the row, shuts any other open row,
 * and takes the gesture once it leaves the touch slop. onTouchEvent then slides or shuts the row
 * according to horizontalMode, which updateSwipeDirection sets from the dominant axis. The row at
 * visible index 0 never slides, since every branch checks selectedPosition > 0.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.bms.bmspix.R;

public class CalibrationList extends ListView {
    /**
     * Holds the down point of the gesture. After each horizontal move, x advances to the latest
     * event so dx covers one step, while y stays at the down point.
     */
    private final PointF lastTouch;
    /**
     * Index among visible children, as getChildAt expects. It is negative when the touch misses
     * every row, since pointToPosition then gives -1.
     */
    private int selectedPosition;
    private final int touchSlop; 
    private int maxScroll;

    /**
     * Not reset on a new down, so a gesture starts in the mode the last one left.
     */
    private Boolean horizontalMode = Boolean.TRUE;
    private Boolean touchActive = Boolean.FALSE;

    public CalibrationList(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public CalibrationList(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        maxScroll = context.getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        lastTouch = new PointF(0.0f, 0.0f);
    }

    public interface OnSwipeListener {
    }

    private void updateSwipeDirection(MotionEvent event) {
        if (!touchActive) {
            return;
        }

        // The mode changes only on a clear axis. With a slop of 8, x 3 and y 20 turn it vertical,
        // x 20 and y 3 turn it horizontal, and a diagonal of x 20 and y 20 keeps the last mode.
        if (Math.abs(event.getX() - lastTouch.x) < touchSlop && Math.abs(event.getY() - lastTouch.y) > touchSlop) {
            horizontalMode = false;
        }
        if (Math.abs(event.getX() - lastTouch.x) > touchSlop && Math.abs(event.getY() - lastTouch.y) < touchSlop) {
            horizontalMode = true;
        }
    }

    private void snapToNearestEdge() {
        // With maxScroll 800, a scrollX under 200 shuts the row, and one of 200 or more opens it
        // to 266 by integer division.
        if (getChildAt(selectedPosition).getScrollX() < maxScroll / 4) {
            getChildAt(selectedPosition).scrollTo(0, 0);
        } else {
            getChildAt(selectedPosition).scrollTo(maxScroll / 3, 0);
        }
    }

    public void setSwipeListener(OnSwipeListener onSwipeListener) {
    }

    public void resetSelection() {
        this.selectedPosition = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                int position = pointToPosition((int)lastTouch.x, (int)lastTouch.y) - getFirstVisiblePosition();
                // On a new row, the one left open is shut first. The null check covers an old
                // index that no longer maps to a visible child.
                if (position != this.selectedPosition) {
                    if(getChildAt(this.selectedPosition) != null) {
                        getChildAt(this.selectedPosition).scrollTo(0, 0);
                    }
                    this.selectedPosition = position;
                }
                touchActive = true;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.selectedPosition > 0) {
                    // Moves inside the slop on both axes are left to super. Past it, the gesture
                    // is taken from the children, so onTouchEvent gets the rest.
                    if (Math.abs(event.getX() - lastTouch.x) < touchSlop && Math.abs(event.getY() - lastTouch.y) < touchSlop) {
                        break;
                    }
                    updateSwipeDirection(event);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            (getChildAt(i)).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // From here on maxScroll follows the list's measured width, replacing the dimension read
        // at construction.
        maxScroll = getMeasuredWidth();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                selectedPosition = pointToPosition((int)lastTouch.x, (int)lastTouch.y) - getFirstVisiblePosition();
                break;
            case MotionEvent.ACTION_UP:
                if (selectedPosition > 0) {
                    snapToNearestEdge();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedPosition > 0) {
                    // A vertical gesture shuts the row at once and leaves the move to ListView.
                    if (!horizontalMode) {
                        if (getChildAt(selectedPosition).getScrollX() != 0) {
                            getChildAt(selectedPosition).scrollTo(0, 0);
                        }
                    } else {
                        // dx is positive when the finger moves left, which opens the row. The two
                        // clamps keep scrollX within 0 to maxScroll, so at scrollX 50 a dx of -80
                        // becomes -50.
                        int dx = (int) (lastTouch.x - event.getX());
                        if (getChildAt(selectedPosition).getScrollX() + dx < 0)
                            dx = -getChildAt(selectedPosition).getScrollX();
                        if(getChildAt(selectedPosition).getScrollX() + dx > maxScroll) {
                            dx = maxScroll - getChildAt(selectedPosition).getScrollX(); 
                        }

                        getChildAt(selectedPosition).scrollBy(dx, 0);
                        lastTouch.x = event.getX();
                        // The move is consumed here, so ListView's own handling never sees it.
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event); 
    }
}
