/*
 * A TextView that reports focus according to marqueeEnabled instead of real focus. TextView's
 * marquee only scrolls for a focused or selected view, so this keeps it running. setMarqueeEnable
 * switches the ellipsis between MARQUEE and END and passes the new state on as window focus.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	private boolean marqueeEnabled = true;

	public MarqueeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return marqueeEnabled;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(marqueeEnabled, direction,
				previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(marqueeEnabled);
	}

	public void setMarqueeEnable(boolean enabled) {
		// Repeating the current value does nothing, which avoids a redundant ellipsize and focus
		// update.
		if (marqueeEnabled != enabled) {
			this.marqueeEnabled = enabled;
			setEllipsize(marqueeEnabled ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
			onWindowFocusChanged(marqueeEnabled);
		}
	}
}
