/*
 * Displays a bitmap through its own Matrix so that it can be panned and zoomed. After each new
 * image, the first global layout fits and centres the drawable and records that scale and offset
 * as the baseline. zoomAt clamps the scale between the baseline and 4, and both zoomAt and panBy
 * end in keepInBounds. The getters report scale and translation relative to that baseline.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class BitmapView extends androidx.appcompat.widget.AppCompatImageView implements
		ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Stays true until onGlobalLayout has fitted the current drawable; replacing the image sets it
	 * again.
	 */
	private boolean firstLayout;

	private final Matrix matrix;
	/**
	 * The fit-to-view scale. It is the lower zoom bound and the divisor that makes getScale return
	 * 1 at fit.
	 */
	private float initScale = 1.0f;

	private float initTransX = 0.0f;
	private float initTransY = 0.0f;

	public BitmapView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		firstLayout = true;
		setScaleType(ImageView.ScaleType.MATRIX);
		matrix = new Matrix();
		// The listener fires on every layout pass, but firstLayout limits fitting to once per
		// image.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Along each axis, an image larger than the view has a gap at either edge closed, and an image
	 * no larger than the view is centred.
	 */
	private void keepInBounds() {
		RectF imageRectF = getMatrixRectF();
		int width = getWidth();
		int height = getHeight();
		float transX = 0;
		if (imageRectF.width() >= width) {
			if (imageRectF.left > 0) {
				transX = -imageRectF.left;
			}
			if (imageRectF.right < width) {
				transX = width - imageRectF.right;
			}
		}
		float transY = 0;
		if (imageRectF.height() >= height) {
			if (imageRectF.top > 0) {
				transY = -imageRectF.top;
			}
			if (imageRectF.bottom < height) {
				transY = height - imageRectF.bottom;
			}
		}
		// Centring runs after the edge checks, so it wins when sizes are equal. Example: view
		// width 1000 and image left 50, right 850 give transX = 500 − 850 + 400 = 50, moving the
		// image to 100..900.
		if (imageRectF.width() <= width) {
			transX = width * 0.5f - imageRectF.right + imageRectF.width() * 0.5f;
		}
		if (imageRectF.height() <= height) {
			transY = height * 0.5f - imageRectF.bottom + imageRectF.height() * 0.5f;
		}
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
	}

	public void zoomAt(float factor, float pivotX, float pivotY) {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		// Reads only the X scale; the Y scale matches because every postScale uses one factor for
		// both axes.
		float oldScale = matrixVals[Matrix.MSCALE_X];
		if (getDrawable() == null)
			return;
		// The 4.0 cap is an absolute matrix scale. Example: initScale 0.5, oldScale 0.6 and factor
		// 0.5 would give 0.3, so factor becomes 0.5/0.6 ≈ 0.833 and the scale ends exactly at 0.5.
		if ((oldScale < 4.0f && factor > 1.0f) || (oldScale > initScale && factor < 1.0f)) {
			if (oldScale * factor < initScale) {
				factor = initScale / oldScale;
			}
			if (oldScale * factor > 4.0f) {
				factor = 4.0f / oldScale;
			}
			matrix.postScale(factor, factor, pivotX, pivotY);
			keepInBounds();
		}
	}

	public void resetMatrix() {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		if (getDrawable() == null)
			return;
		// Restores the baseline from onGlobalLayout, dropping every pan and zoom since then.
		matrixVals[Matrix.MSCALE_X] = matrixVals[Matrix.MSCALE_Y] = initScale;
		matrixVals[Matrix.MTRANS_X] = initTransX;
		matrixVals[Matrix.MTRANS_Y] = initTransY;
		matrix.setValues(matrixVals);
		setImageMatrix(matrix);
	}

	public void panBy(float deltaX, float deltaY) {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		matrixVals[Matrix.MTRANS_X] += deltaX;
		// deltaY is subtracted, so a positive deltaY moves the image up.
		matrixVals[Matrix.MTRANS_Y] -= deltaY;
		matrix.setValues(matrixVals);
		keepInBounds();
	}

	/**
	 * With no drawable, the result is an empty rectangle at the origin.
	 */
	public RectF getMatrixRectF() {
		Drawable d = getDrawable();
		RectF rect = new RectF();
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(rect);
		}
		return rect;
	}

	public float getScale() {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		return matrixVals[Matrix.MSCALE_X] / initScale;
	}

	public float getTransX() {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		// Removes the baseline offset, scaled by the current relative zoom, so the value is 0 at
		// fit.
		return matrixVals[Matrix.MTRANS_X] - initTransX * getScale();
	}

	public float getTransY() {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		return matrixVals[Matrix.MTRANS_Y] - initTransY * getScale();
	}

	public PointF getTranslation() {
		// Expresses translation in units where the view spans 2, with y flipped. Example: relative
		// scale 2, width 1000 and getTransX −500 give tx = −1 + 2 − 1 = 0.
		float tx = (2.0f * getTransX() / getWidth()) + getScale() - 1.0f;
		float ty = 1.0f - getScale() - (2.0f * getTransY() / getHeight());
		return new PointF(tx, ty);
	}

	@Override
	public void onGlobalLayout() {
		// Fit and center the drawable once the view has its laid-out size.
		if (firstLayout) {
			Drawable d = getDrawable();
			// Returning here leaves firstLayout true, so the fit happens on a later layout once a
			// drawable exists.
			if (d == null)
				return;
			int cw = getWidth();
			int ch = getHeight();
			int bw = d.getIntrinsicWidth();
			int bh = d.getIntrinsicHeight();
			// Fits the whole image inside the view. Example: view 1000×800 and image 2000×1000
			// give min(0.5, 0.8) = 0.5. Centring by (−500, −100) and scaling about (500, 400) then
			// places the image at 0..1000 by 150..650.
			float scale = Math.min(1.0f * cw / bw, 1.0f * ch / bh);
			initScale = scale;
			matrix.postTranslate((cw - bw) / 2.0f, (ch - bh) / 2.0f);
			matrix.postScale(scale, scale, getWidth() / 2.0f, getHeight() / 2.0f);
			setImageMatrix(matrix);
			float[] matrixVals = new float[9];
			matrix.getValues(matrixVals);
			// The offset is read after scaling, because postScale about the view centre changes
			// it.
			initTransX = matrixVals[Matrix.MTRANS_X];
			initTransY = matrixVals[Matrix.MTRANS_Y];
			firstLayout = false;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The baseline goes back to identity until the next global layout fits the new image.
		firstLayout = true;
		matrix.reset();
		initScale = 1.0f;
		initTransX = 0.0f;
		initTransY = 0.0f;
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		firstLayout = true;
		matrix.reset();
		initScale = 1.0f;
		initTransX = 0.0f;
		initTransY = 0.0f;
	}
}
