/*
 * Lays out its children in a horizontal row and shows one at a time by scrolling to that child's
 * left edge. scrollToChild jumps instantly and records the index, which callers read back with
 * getChildIndex. On the first layout it jumps to the page set by setStartPage, so that must be set
 * before the view is laid out.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class HorizonContainer extends LinearLayout {

    private final Scroller scroller;

    /**
     * Index of the child currently scrolled to.
     */
    private int childIndex = 0;
    private int startPage = 0;

    /**
     * Makes the jump to startPage happen on the first layout only, so later layouts keep the
     * current page.
     */
    private boolean laidOut = false;

    public HorizonContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HorizonContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        scroller = new Scroller(context);
        setOrientation(HORIZONTAL);
    }

    public void scrollToChild(int childIndex) {
        // An out-of-range index is ignored and the recorded index stays the same.
        if (childIndex < 0 || childIndex >= getChildCount()) {
            return;
        }
        View child = getChildAt(childIndex);
        scrollTo(child.getLeft(), 0);

        this.childIndex = childIndex;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    public int getChildIndex() {
        return childIndex;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            // startPage must be a valid child index here, since getChildAt returns null for any
            // other.
            scrollTo(getChildAt(startPage).getLeft(), 0);
            childIndex = startPage;
            laidOut = true;
        }
    }

    /**
     * Measures every child again against the container's own specs, so a match-parent child takes
     * the full container width instead of sharing it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }
}
