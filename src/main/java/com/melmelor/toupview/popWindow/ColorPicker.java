/*
 * A vertical picker of itemCount entries that the finger scrolls freely and that snaps to the
 * nearest entry on release. It then sends that entry's index, as the what of an empty message, to
 * the handler given by setHandler. scrollToIndex and currentIndex share one mapping between index
 * and scrollY, and scroller animates each snap through computeScroll. selectIndex moves to an
 * entry without sending a message.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.bms.bmspix.R;

public class ColorPicker extends ScrollView {
    private float lastRawY;
    private final float itemHeight;
    private final float snapOffset;
    private final Scroller scroller;
    private final float itemGap;
    private Handler handler;
    int itemCount = 7;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.lyt_colorpicker, this, true);
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.popWindow_titleHeight);
        scroller = new Scroller(context);
        snapOffset = context.getResources().getDimensionPixelSize(R.dimen.switch_height);
        itemGap = context.getResources().getDimensionPixelSize(R.dimen.icon_gap);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    private int currentIndex() {
        // The inverse of scrollToIndex, rounded to the nearest item: height 40, gap 10 and
        // snapOffset 60 put item 2 at 140, so scrollY 164 gives 2.48 -> 2 and 165 gives 3. The
        // result is clamped to [0, itemCount-1].
        int i = (int) ((getScrollY() + (snapOffset - itemHeight) / 2.0F - itemHeight - itemGap)
                / (itemHeight + itemGap) + 0.5D);
        if (i < 0) i = 0;
        if (i >= itemCount) i = itemCount - 1;
        return i;
    }

    private void scrollToIndex(int index) {
        // The target scrollY is (index+1)*(itemHeight+itemGap) minus half of
        // (snapOffset-itemHeight). With height 40, gap 10 and snapOffset 60, index 0 lands at 40
        // and each later entry 50 further down.
        scroller.startScroll(0, getScrollY(), 0,
                (int) (-(snapOffset - itemHeight) / 2.0F + itemHeight + itemGap + index * (itemHeight + itemGap)) - getScrollY());
    }

    public boolean selectIndex(int index) {
        if (index >= 0 && index < itemCount) {
            scrollToIndex(index);
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
        // invalidate is called on every pass, not only while the scroller runs, so each draw asks
        // for the next one.
        invalidate();
        super.computeScroll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawY = ev.getRawY();
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Every move is taken from the children, so a drag that starts on an entry still
            // scrolls the picker.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw y is screen-based and does not shift as the content scrolls, so the
                // difference is the finger's own travel.
                scrollBy(0, (int) (lastRawY - event.getRawY()));
                lastRawY = event.getRawY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int index = currentIndex();
                scrollToIndex(index);
                if (handler != null) {
                    handler.sendEmptyMessage(index);
                }
                invalidate();
                break;
        }
        // Every event is consumed and ScrollView's own handling is skipped, so its drag and fling
        // do not move the content as well.
        return true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
