/*
 * Linear layout that consumes every touch event reaching its own onTouchEvent and tells its parent
 * to stop intercepting that gesture.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearContainer extends LinearLayout {
    public LinearContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
