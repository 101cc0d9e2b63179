/*
 * Draws an axis-aligned rectangle from two opposite corner handles given in either order.
 * updateGeometry normalises them into left, top, right and bottom, rebuilds the path and hit
 * region, stores scaled width and height, and then rewrites the label with width, height,
 * perimeter and area. Drawing adds an optional caption above the top-left corner. A translation
 * moves the label by half the offset.
 */
package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

public class RectangleShape extends Shape {

    /**
     * Both hold scaleLength results, in the same units the label formats.
     */
    private double height = 0;
    private double width = 0;
    /**
     * Any non-null text is drawn, so the empty default draws nothing visible.
     */
    private String text = "";

    public RectangleShape(PointF pt0, PointF pt1, float dens) {
        super(dens);

        type = GraphicType.TYPE_RECTANGLE;

        handles.add(new PointHandle(pt0));
        handles.add(new PointHandle(pt1));
        controlPoint = new TextLabel(new PointF((pt0.x + pt1.x) / 2, (pt0.y + pt1.y) / 2));
                updateGeometry();
    }

    @Override
    public void updateLabel() {
        SpannableString spanText;

        // For unit index 0, width and height are rounded first and perimeter and area are computed
        // from those ints, so the four numbers agree; e.g. 10.4 by 5.6 shows 10, 6, 32 and 60.
        // Other units use the unrounded values, with area divided by scale squared.
        if (unitIndex == 0) {
            int w = (int) Math.round(width);
            int h = (int) Math.round(height);
            String widthText = ShapeFactory.widthLabel + " " + w + " " + GraphicLayer.unitNames[unitIndex] + "\n";
            String heightText = ShapeFactory.heightLabel + " " + h + " " + GraphicLayer.unitNames[unitIndex] + "\n";
            String perimeterText = ShapeFactory.perimeterLabel + " " + 2 * (w + h) + " " + GraphicLayer.unitNames[unitIndex] + "\n";
            String areaText = ShapeFactory.areaLabel + " " + (w * h) + " " + GraphicLayer.unitNames[unitIndex];
            spanText = new SpannableString(widthText + heightText + perimeterText + areaText);
        } else {
            String widthText = ShapeFactory.widthLabel + " " + String.format(Locale.getDefault(), "%.2f", (width / scale)) + " " + GraphicLayer.unitNames[unitIndex] + "\n";
            String heightText = ShapeFactory.heightLabel + " " + String.format(Locale.getDefault(), "%.2f", (height / scale)) + " " + GraphicLayer.unitNames[unitIndex] + "\n";
            String perimeterText = ShapeFactory.perimeterLabel + " " + String.format(Locale.getDefault(), "%.2f", (2 * (height + width) / scale)) + " " + GraphicLayer.unitNames[unitIndex] + "\n";
            String areaText = ShapeFactory.areaLabel + " " + String.format(Locale.getDefault(), "%.2f", (height * width) / (scale * scale)) + " " + GraphicLayer.unitNames[unitIndex];
            String superText = widthText + heightText + perimeterText + areaText;
            spanText = new SpannableString(superText + "2");
            // shrink the trailing "2" as the square exponent
            ScaleSpan spanParts = new ScaleSpan(0.2f);
            // The span covers only the appended "2", which starts at superText.length().
            spanText.setSpan(spanParts, superText.length(), superText.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        controlPoint.layoutText(spanText);
    }

    @Override
    public void updateGeometry() {
        path = new Path();

        PointF p0 = handles.get(0).getCenter();
        PointF p1 = handles.get(1).getCenter();

        // Min and max let either corner be the top-left one; e.g. p0 (50,20) and p1 (10,40) give l
        // 10, r 50, t 20, b 40.
        float l = Math.min(p0.x, p1.x);
        float r = Math.max(p0.x, p1.x);
        float t = Math.min(p0.y, p1.y);
        float b = Math.max(p0.y, p1.y);

        path.addRect(l, t, r, b, Path.Direction.CW);
        region.setPath(path, new Region((int) l, (int) t, (int) r, (int) b));

        width = scaleLength(r - l);
        height = scaleLength(b - t);
        updateLabel();

    }

    @Override
    public RectangleShape copy() {
        PointF p0 = new PointF();
        PointF p1 = new PointF();

        // set copies the coordinates, so the copy's corners are separate point objects.
        p0.set(handles.get(0).getCenter());
        p1.set(handles.get(1).getCenter());

        RectangleShape shape = new RectangleShape(p0, p1, density);
        shape.setMovable(controlsEnabled);
        PointF pt = controlPoint.getPosition();
        shape.setControlPoint(new PointF(pt.x, pt.y));
        shape.color = color;
        shape.thickness = thickness;
        return shape;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void drawContent(Canvas canvas) {
        Paint paint = new Paint();

        paint.setStrokeWidth(thickness);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        PointF p0 = handles.get(0).getCenter();
        PointF p1 = handles.get(1).getCenter();

        float l = Math.min(p0.x, p1.x);
        float r = Math.max(p0.x, p1.x);
        float t = Math.min(p0.y, p1.y);
        float b = Math.max(p0.y, p1.y);
        canvas.drawRect(l, t, r, b, paint);

        if (selected) {
            for (PointHandle h : handles) {
                h.draw(canvas);
            }
        }
        if (controlsEnabled) {
            controlPoint.draw(canvas, selected, density);
        }
        if (this.text != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(color);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(30);
            textPaint.setTextAlign(Paint.Align.LEFT);
            Rect rect = new Rect();
            textPaint.getTextBounds(this.text, 0, this.text.length(), rect);
            // The caption starts 25 px right of the left edge, its baseline half the text height
            // above the top edge, clamped at 0 so it stays on screen.
            canvas.drawText(this.text, l + 25, Math.max(0.f, t - rect.height() / 2.f), textPaint);
        }
    }

    @Override
    protected void onTranslated(float dx, float dy) {
        // The label moves half the translation; e.g. a drag of 20 px right moves it 10 px.
        controlPoint.move(dx / 2, dy / 2);
    }
}
