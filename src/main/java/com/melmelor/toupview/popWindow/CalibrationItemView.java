package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Lays children side by side, each as wide as this view, so only the first child shows until the
 * row is scrolled sideways.
 */
public class CalibrationItemView extends RelativeLayout {
    private int itemWidth;

    public CalibrationItemView(Context context, AttributeSet attr) {
        super(context, attr);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out on every pass, also when this view keeps its bounds, so a child
        // that changed size is placed again.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans [i*itemWidth, (i+1)*itemWidth); with a width of 300 the second
            // child sits at 300..600.
            child.layout(itemWidth * i, 0, itemWidth * (i + 1), getMeasuredHeight());
        }
        getChildAt(0).getLeft();
        getChildAt(getChildCount() - 1).getRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        // Read after super.onMeasure so it holds this view's own measured width.
        itemWidth = getMeasuredWidth();
    }
}
