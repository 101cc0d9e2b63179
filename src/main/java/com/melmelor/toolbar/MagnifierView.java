/*
 * A SurfaceView whose onDraw is overridden to draw nothing of its own.
 */
package com.melmelor.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MagnifierView extends SurfaceView {

	public MagnifierView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		
	}

}
