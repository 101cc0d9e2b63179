/*
 * Draws a single measured segment between two handles and shows its scaled length in a text label.
 * The constructor places the label 25 px above the midpoint and calls updateGeometry, which
 * recomputes the length, builds a 50 px wide band around the segment as the hit region, and lays
 * out the label text. copy rebuilds the segment and carries over the label position, color,
 * thickness and movable state.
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

public class LineShape extends Shape {
    /**
     * Scaled distance between the two handles, refreshed by updateGeometry.
     */
    private double length = 0;

    @Override
    public void updateLabel() {
        // Unit index 0 prints the rounded length; other units divide by scale and show two
        // decimals in the default locale, e.g. 250 with scale 100 gives 2.50.
        SpannableString str= (unitIndex==0)?new SpannableString(ShapeFactory.lengthLabel + " " + Math.round(length) + " " + GraphicLayer.unitNames[unitIndex])
                :new SpannableString(ShapeFactory.lengthLabel + " " + String.format(Locale.getDefault(),"%.2f", length/scale) + " " + GraphicLayer.unitNames[unitIndex]);
        controlPoint.layoutText(str);
    }

    public LineShape(PointF p1, PointF p2, float density) {
        super(density);
        type = GraphicType.TYPE_LINE;
        controlPoint = new TextLabel(new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2 - 25));
        // The label receives the same bounds the shape uses.
        controlPoint.setBounds(minX, maxX, minY, maxY);
        handles.add(new PointHandle(p1));
        handles.add(new PointHandle(p2));
        updateGeometry();
    }

    @Override
    public LineShape copy() {
        PointF p1 = new PointF(), p2 = new PointF();
        p1.set(handles.get(0).getCenter());
        p2.set(handles.get(1).getCenter());

        LineShape shape = new LineShape(p1, p2, density);
        shape.setMovable(controlsEnabled);

        // The label position is copied after construction because the constructor always puts it
        // above the midpoint.
        PointF pt = controlPoint.getPosition();
        shape.setControlPoint(new PointF(pt.x, pt.y));
        shape.color = color;
        shape.thickness = thickness;
        return shape;
    }

    @Override
    public void updateGeometry() {
        path = new Path();
        PointF p1 = handles.get(0).getCenter(), p2 = handles.get(1).getCenter();

        double len = Math.hypot(p1.x - p2.x, p1.y - p2.y);
        length = scaleLength(len);

        // Unit vector from p2 toward p1; each band corner steps 25 px along its perpendicular from
        // an end. E.g. p1 = (100,0), p2 = (0,0) gives (1,0) and corners (100,-25), (100,25),
        // (0,25), (0,-25), which the path visits in that order.
        float dx = (p1.x - p2.x) / (float) len;
        float dy = (p1.y - p2.y) / (float) len;
        float margin = 25;

        // Corners of a band of half-width 25 around the line, used for hit testing
        PointF p3 = new PointF(p1.x - margin * dy, p1.y + margin * dx);
        PointF p4 = new PointF(p1.x + margin * dy, p1.y - margin * dx);
        PointF p5 = new PointF(p2.x + margin * dy, p2.y - margin * dx);
        PointF p6 = new PointF(p2.x - margin * dy, p2.y + margin * dx);

        path.moveTo(p4.x, p4.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p6.x, p6.y);
        path.lineTo(p5.x, p5.y);
        path.lineTo(p4.x, p4.y);

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // The region is clipped to the band's integer bounds, so a touch anywhere in the band
        // counts as a hit.
        region.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
        updateLabel();
    }

    @Override
    public void drawContent(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(thickness);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        PointF p1 = handles.get(0).getCenter(), p2 = handles.get(1).getCenter();
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);

        // Handles are drawn only while the shape is selected.
        if (selected) {
            for (PointHandle handle : handles) handle.draw(canvas);
        }

        if (controlsEnabled) controlPoint.draw(canvas, selected, density);
    }

    @Override
    protected void onTranslated(float dx, float dy) {
        // Moving one endpoint by (dx, dy) moves the midpoint by half that, so the label keeps its
        // place relative to the middle of the line.
        controlPoint.move(dx / 2, dy / 2);
    }
}
