/*
 * A ViewPager that drops move events while paging is disabled. BrowserActivity turns paging off on
 * each ACTION_DOWN and back on when the page accepts a drag.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TpPageView extends androidx.viewpager.widget.ViewPager {
	private boolean pagingEnabled;

	public TpPageView(final Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		pagingEnabled = false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// When paging is enabled, this falls through to the ACTION_DOWN case and passes
				// the move to ViewPager.
				if (!pagingEnabled)
					break;
			case MotionEvent.ACTION_DOWN:
				return super.onTouchEvent(ev);
			case MotionEvent.ACTION_UP:
				// ViewPager always gets ACTION_UP so that any drag finishes; the return value
				// reports whether paging was enabled.
				super.onTouchEvent(ev);
				return pagingEnabled;
			default:
				super.onTouchEvent(ev);
				return false;
		}
		return false;
	}

	public void setPaging(boolean enabled) {
		pagingEnabled = enabled;
	}
}
