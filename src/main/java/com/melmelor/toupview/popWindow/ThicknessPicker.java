/*
 * A five-entry vertical picker that works like ColorPicker. Dragging scrolls the content, release
 * snaps through scroller to the nearest entry and sends its index to the handler, and selectIndex
 * snaps without sending a message. The count of five is written out in currentIndex and
 * selectIndex rather than kept in a field.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.bms.bmspix.R;

public class ThicknessPicker extends ScrollView {
    private final float itemHeight;
    private final Scroller scroller;
    private final float itemGap;
    private Handler handler;
    private int topOffset = 0;
    private float lastRawY;

    public ThicknessPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.lyt_thicknesspicker, this, true);
        scroller = new Scroller(context);
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.popWindow_titleHeight);
        // Read with getDimensionPixelOffset, which truncates, while the other two dimensions are
        // rounded by getDimensionPixelSize.
        topOffset = context.getResources().getDimensionPixelOffset(R.dimen.switch_height);
        itemGap = context.getResources().getDimensionPixelSize(R.dimen.icon_gap);
        setVerticalScrollBarEnabled(false);
    }

    private int currentIndex() {
        // The inverse of scrollToIndex, rounded to the nearest item, as in ColorPicker.
        int index = (int) ((getScrollY() + (topOffset - itemHeight) / 2.0f - itemHeight - itemGap)
                / (itemHeight + itemGap) + 0.5D);
        if (index < 0) {
            index = 0;
        }
        // Clamped to 0..4, so any scroll past the last entry picks entry 4.
        return index >= 5 ? 4 : index;
    }

    private void scrollToIndex(int index) {
        // Uses the same target as ColorPicker, with topOffset in place of snapOffset: height 40,
        // gap 10 and offset 60 put index 4 at 240.
        this.scroller.startScroll(0, getScrollY(), 0,
                (int)
                (-(topOffset - itemHeight) / 2.0f + itemHeight + itemGap + index * (itemHeight + itemGap))
                - getScrollY());
    }

    public boolean selectIndex(int index) {
        if (index >= 0 && index < 5) {
            scrollToIndex(index);
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
        }
        // Invalidating on each pass keeps computeScroll running for the snap animation.
        invalidate();
        super.computeScroll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are intercepted, so drags that start over the content scroll the picker.
                return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                int index = currentIndex();
                scrollToIndex(index);
                if (handler != null) {
                    handler.sendEmptyMessage(index);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolls by the raw y difference since the last event. Unlike ColorPicker, no
                // invalidate follows here, and this last case needs no break.
                scrollBy(0, (int) (lastRawY - event.getRawY()));
                lastRawY = event.getRawY();
        }
        // Consumed without super, as in ColorPicker: ScrollView's own drag and fling would move
        // the content a second time.
        return true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
