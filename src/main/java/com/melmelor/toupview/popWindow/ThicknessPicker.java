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
        return index >= 5 ? 4 : index;
    }

    private void scrollToIndex(int paramInt) {
        this.scroller.startScroll(0, getScrollY(), 0,
                (int)
                (-(topOffset - itemHeight) / 2.0f + itemHeight + itemGap + paramInt * (itemHeight + itemGap))
                - getScrollY());
    }

    public boolean selectIndex(int paramInt) {
        if (paramInt >= 0 && paramInt < 5) {
            scrollToIndex(paramInt);
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
        }
        invalidate();
        super.computeScroll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        switch (paramMotionEvent.getAction()) {
            case 0:
                lastRawY = paramMotionEvent.getRawY();
                break;
            case 2:
                return true;
        }
        return super.onInterceptTouchEvent(paramMotionEvent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        switch (paramMotionEvent.getAction()) {
            case 0:
                lastRawY = paramMotionEvent.getRawY();
                break;
            case 1:
                int i = currentIndex();
                scrollToIndex(i);
                if (handler != null) {
                    handler.sendEmptyMessage(i);
                }
                invalidate();
                break;
            case 2:
                scrollBy(0, (int) (lastRawY - paramMotionEvent.getRawY()));
                lastRawY = paramMotionEvent.getRawY();
        }
        // Consumed without super, as in ColorPicker: ScrollView's own drag and fling would move
        // the content a second time.
        return true;
    }

    public void setHandler(Handler paramHandler) {
        this.handler = paramHandler;
    }
}
