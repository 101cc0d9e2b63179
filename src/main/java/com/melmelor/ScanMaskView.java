/*
 * Draws the scanner overlay on the camera preview. It paints a translucent mask around a centred
 * square window whose side is qrcode_regionwidth, white L-shaped marks at the four corners, and a
 * scan-line bitmap that slides down inside the window. The window geometry and corner path are
 * computed on the first draw and cached. Each onDraw advances the line and schedules a redraw of
 * only the window area, so the animation keeps running for as long as the view keeps drawing.
 */
package com.melmelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.bms.bmspix.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the scan line animation.
 */
public class ScanMaskView extends View {
    // 纵向移动偏移量
    private int scanOffset = 0;
    // 扫描上下边距偏移量
    private final int scanMargin = dpToPx(10);
    /**
     * Side length of the square scan window, in pixels.
     */
    private final int regionWidth;
    private int viewWidth = 0;
    private  int viewHeight = 0;
    /**
     * Null until the first draw and fixed after that, so a later change in view size does not move
     * the window or its corners.
     */
    private Rect frameRect = null;

    private Path cornerPath = new Path();
    private Rect scanLineRect = new Rect();

    private final Paint maskPaint;
    private final Paint cornerPaint;
    private final Bitmap scanLineBitmap;


    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 10dp at density 2.75 gives
     * 27.5 + 0.5, truncated to 28.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
    // This constructor is used when the class is built from an XML resource.
    public ScanMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        regionWidth = getResources().getDimensionPixelSize(R.dimen.qrcode_regionwidth);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(getResources().getColor(R.color.transparentMask));

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(getResources().getColor(R.color.white));
        cornerPaint.setStrokeWidth(dpToPx(4));
        cornerPaint.setStyle(Paint.Style.STROKE);

        scanLineBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.scan_line)).getBitmap();
    }

    /**
     * Runs its body only once. Example: a 1080x1920 view with regionWidth 600 has its centre at
     * (540, 960). That gives frameRect (240, 660, 840, 1260) and corner arms 150 px long.
     */
    private void buildCornerPath() {
        if (null == frameRect) {
            // Get center of the view
            viewWidth = getWidth();
            viewHeight = getHeight();
            int centerWidth = viewWidth / 2;
            int centerHeight = viewHeight / 2;

            int cornerLen = regionWidth / 4;

            frameRect = new Rect(centerWidth - regionWidth / 2, centerHeight - regionWidth / 2,
                    centerWidth + regionWidth / 2, centerHeight + regionWidth / 2);

            // LT.
            cornerPath.moveTo(frameRect.left +cornerLen, frameRect.top);
            cornerPath.lineTo(frameRect.left, frameRect.top);
            cornerPath.lineTo(frameRect.left, frameRect.top + cornerLen);
            // RT.
            cornerPath.moveTo(frameRect.right - cornerLen, frameRect.top);
            cornerPath.lineTo(frameRect.right, frameRect.top);
            cornerPath.lineTo(frameRect.right, frameRect.top + cornerLen);
            // LB.
            cornerPath.moveTo(frameRect.left, frameRect.bottom - cornerLen);
            cornerPath.lineTo(frameRect.left, frameRect.bottom);
            cornerPath.lineTo(frameRect.left + cornerLen, frameRect.bottom);
            // RB.
            cornerPath.moveTo(frameRect.right - cornerLen, frameRect.bottom);
            cornerPath.lineTo(frameRect.right, frameRect.bottom);
            cornerPath.lineTo(frameRect.right, frameRect.bottom - cornerLen);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Calculates the frame rect just once (cannot be done before the layout pass)
        buildCornerPath();

        // Draw in the mask color
        canvas.drawRect(0, 0, viewWidth, frameRect.top, maskPaint);
        // The four bands tile the area outside the window without overlapping. Overlapping bands
        // would darken the translucent mask twice where they meet.
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, maskPaint);
        canvas.drawRect(frameRect.right + 1, frameRect.top, viewWidth, frameRect.bottom + 1, maskPaint);
        canvas.drawRect(0, frameRect.bottom + 1, viewWidth, viewHeight, maskPaint);

        canvas.drawPath(cornerPath, cornerPaint);

        // scanMargin stops the line before it reaches the bottom edge. With a 600 px window and a
        // 28 px margin, the offset resets once it passes 572. On the frame where it resets, no
        // line is drawn.
        if (scanOffset > frameRect.bottom - frameRect.top - scanMargin) {
            // 扫描line移动到下边框后，重置偏移量
            scanOffset = 0;
        }
        else {
            // The line moves 4 px per draw. It is stretched to the full window width and is
            // dpToPx(10) tall.
            scanOffset += 4;
            scanLineRect.left = frameRect.left;
            scanLineRect.top = frameRect.top + scanOffset;
            scanLineRect.right = frameRect.right;
            scanLineRect.bottom = frameRect.top + dpToPx(10) + scanOffset;
            canvas.drawBitmap(scanLineBitmap, null, scanLineRect, new Paint(Paint.ANTI_ALIAS_FLAG));
        }

        // 更新画面
        postInvalidateDelayed(10, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
    }
}
