/*
 * Draws a measurement arrow between two handles: the first is the tail, and the second is the tip,
 * where the head is drawn. updateGeometry rebuilds everything from the handle centres: the two
 * head points in extraPoints, a 50-px-wide rectangular hit path and region around the shaft, the
 * scaled length, and the label text. drawContent strokes the shaft and head from that state, and
 * moves from Shape.moveBy reach the label through onTranslated.
 */
package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

public class ArrowShape extends Shape {

    // 预计算 cos 45° = sqrt(2)/2
    private static final float COS_45 = (float) Math.sqrt(2.0) / 2.0f;

    /**
     * Handle distance multiplied by density through scaleLength; only the label reads it.
     */
    private double length = 0.0;

    public ArrowShape(PointF pt1, PointF pt2, float scale) {
        super(scale);

        this.type = GraphicType.TYPE_ARROWLINE;
        handles.add(new PointHandle(pt1));
        handles.add(new PointHandle(pt2));
        // The label starts at the shaft midpoint, 25 px above it.
        controlPoint = new TextLabel(new PointF((pt1.x + pt2.x) / 2.0f, (pt1.y + pt2.y) / 2.0f - 25f));
        updateGeometry();
    }

    @Override
    public void updateLabel() {
        SpannableString str;
        // Unit 0 shows a rounded whole number, and other units show length / scale to two decimals
        // in the default locale. Example: length 150.6 gives "151"; with scale 2 and unit 1 it
        // gives "75.30".
        if (unitIndex == 0) {
            str = new SpannableString(ShapeFactory.lengthLabel + " " + String.valueOf(Math.round(length)) + " " + GraphicLayer.unitNames[unitIndex]);
        } else {
            str = new SpannableString(ShapeFactory.lengthLabel + " " + String.format(Locale.getDefault(), "%.2f", (float) (length / scale)) + " " + GraphicLayer.unitNames[unitIndex]);
        }
        controlPoint.layoutText(str);
    }

    @Override
    public void updateGeometry() {
        path = new Path();

        final PointF pt1 = handles.get(0).getCenter();
        final PointF pt2 = handles.get(1).getCenter();

        double d = Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
        length = scaleLength(d);

        float dx = pt1.x - pt2.x;
        float dy = pt1.y - pt2.y;
        float len = (float) d;
        // (ux, uy) is the unit vector from the tip back toward the tail, so the head lines point
        // back along the shaft.
        float ux = dx / len;
        float uy = dy / len;

        // 箭头尖端（归一化方向旋转 ±45°）
        double t = Math.hypot(ux, uy);
        float tipLength = 30.0f;
        // (dx1, dy1) is the back-pointing unit vector rotated +45° and scaled to 30 px. (dy1,
        // -dx1) turns that a further -90°, giving -45°. Example: tail (0,0) and tip (100,0) give
        // tips (78.8, -21.2) and (78.8, 21.2).
        float dx1 = (float) ((COS_45 * (ux - uy)) / t * tipLength);
        float dy1 = (float) ((COS_45 * (ux + uy)) / t * tipLength);

        PointF leftTip = new PointF(pt2.x + dx1, pt2.y + dy1);
        PointF rightTip = new PointF(pt2.x + dy1, pt2.y - dx1);

        extraPoints.clear();
        extraPoints.add(leftTip);
        extraPoints.add(rightTip);

        // 带厚度的矩形区域（法向量偏移 ±25）
        float px = uy * 25.0f;
        float py = ux * 25.0f;

        PointF pt1_left = new PointF(pt1.x - px, pt1.y + py);
        PointF pt1_right = new PointF(pt1.x + px, pt1.y - py);
        PointF pt2_right = new PointF(pt2.x + px, pt2.y - py);
        PointF pt2_left = new PointF(pt2.x - px, pt2.y + py);

        path.moveTo(pt1_right.x, pt1_right.y);
        path.lineTo(pt1_left.x, pt1_left.y);
        path.lineTo(pt2_left.x, pt2_left.y);
        path.lineTo(pt2_right.x, pt2_right.y);
        path.lineTo(pt1_right.x, pt1_right.y);

        RectF rect = new RectF();
        path.computeBounds(rect, true);

        // The region is clipped to the path's bounds, so hit tests match the band.
        region.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
        updateLabel();
    }

    @Override
    public ArrowShape copy() {
        // Handle centres are copied into new points so the copy doesn't share them with this
        // shape. Density goes to the constructor; scale and unitIndex start at their defaults in
        // the copy.
        PointF pt1 = new PointF();
        PointF pt2 = new PointF();
        pt1.set(handles.get(0).getCenter());
        pt2.set(handles.get(1).getCenter());
        ArrowShape shape = new ArrowShape(pt1, pt2, density);

        shape.setMovable(controlsEnabled);
        PointF pt = controlPoint.getPosition();
        shape.setControlPoint(new PointF(pt.x, pt.y));
        shape.color = this.color;
        shape.thickness = this.thickness;
        return shape;
    }

    @Override
    public void drawContent(Canvas canvas) {
        // A new Paint is built on every draw. All three strokes end at the tip handle, and handles
        // are drawn only while selected.
        Paint paint = new Paint();
        paint.setStrokeWidth(thickness);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        PointF pt1 = handles.get(0).getCenter();
        PointF pt2 = handles.get(1).getCenter();
        PointF pt3 = extraPoints.get(0);
        PointF pt4 = extraPoints.get(1);

        canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
        canvas.drawLine(pt3.x, pt3.y, pt2.x, pt2.y, paint);
        canvas.drawLine(pt4.x, pt4.y, pt2.x, pt2.y, paint);

        if (selected) {
            for (PointHandle v : handles) {
                v.draw(canvas);
            }
        }

        if (controlsEnabled) {
            controlPoint.draw(canvas, selected, density);
        }
    }

    @Override
    protected void onTranslated(float deltaX, float deltaY) {
        // Called after a single handle is dragged. The midpoint moves half as far as the dragged
        // end, so half the delta keeps the label roughly over it.
        controlPoint.move(deltaX / 2.0f, deltaY / 2.0f);
    }
}
