/*
 * Draws a horizontal scale bar centred on its one handle, with end ticks and a length label. The
 * thickness setting doubles as the nominal length choice. updateLength converts that length to
 * display units, rounds it down to a short value with trailing zeros and converts it back into the
 * pixel bar length. updateGeometry builds a margin box around the bar, clamps it inside the min
 * and max bounds once they are known, and moves the handle to match. updateLabel reapplies the
 * setting, so the whole chain reruns.
 */
package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineThickness;

import java.util.Locale;

public class ScaleBarShape extends Shape {
    /**
     * Pixel length of the drawn bar; updateLength replaces the initial value.
     */
    private int barLength = 100;
    private LineThickness thicknessSetting = LineThickness.THICKNESS_M;

    public ScaleBarShape(PointF p0, float dens) {
        super(dens);

        type = GraphicType.TYPE_SCALEBAR;

        handles.add(new PointHandle(p0));
        updateLength(barLength);
        updateGeometry();
    }

    @Override
    public void setThickness(LineThickness thickness) {
        thicknessSetting = thickness;
        int len = 0;
        // S, M, L, XL and XXL map to 50, 100, 200, 500 and 1000. Any other value stores the
        // setting and returns without recomputing the length.
        switch (thickness) {
            case THICKNESS_S:
                len = 50;
                break;
            case THICKNESS_M:
                len = 100;
                break;
            case THICKNESS_L:
                len = 200;
                break;
            case THICKNESS_XL:
                len = 500;
                break;
            case THICKNESS_XXL:
                len = 1000;
                break;
            default:
                return;
        }
        updateLength(len);
    }

    @Override
    public void updateLabel() {
        // Reapplying the setting reruns updateLength, so a new scale or unit gives a new label and
        // bar length.
        setThickness(thicknessSetting);
    }

    @Override
    public void updateGeometry() {
        path = new Path();

        PointF p0 = new PointF();
        p0.set(handles.get(0).getCenter());

        // With an odd length the right side gets the extra pixel; e.g. 101 gives 50 left and 51
        // right. The box adds 20 px at each end and spans 45 px above and below the center.
        int half = barLength / 2;
        RectF bbox = new RectF(p0.x - half - 20,
                p0.y - 25 - 20,
                p0.x + (barLength - half) + 20,
                p0.y + 25 + 20);

        // keep the bar inside the bounds once they are known
        if (maxY != 0 && maxX != 0) {
            if (bbox.left < minX) {
                float offs = minX - bbox.left;
                bbox.offset(offs, 0);
                p0.offset(offs, 0);
            }

            if (bbox.right > maxX) {
                float offs = maxX - bbox.right;
                bbox.offset(offs, 0);
                p0.offset(offs, 0);
            }

            if (bbox.top < minY) {
                float offs = minY - bbox.top;
                bbox.offset(0, offs);
                p0.offset(0, offs);
            }

            if (bbox.bottom > maxY) {
                float offs = maxY - bbox.bottom;
                bbox.offset(0, offs);
                p0.offset(0, offs);
            }

            handles.get(0).moveTo(p0);
        }
        path.addRect(bbox, Path.Direction.CW);
        region.setPath(path, new Region((int) bbox.left, (int) bbox.top, (int) bbox.right, (int) bbox.bottom));
    }

    @Override
    public ScaleBarShape copy() {
        PointF p0 = new PointF();
        p0.set(handles.get(0).getCenter());
        ScaleBarShape shape = new ScaleBarShape(p0, density);
        shape.setMovable(controlsEnabled);
        shape.setControlPoint(getCenter());
        shape.color = color;
        shape.setThickness(thicknessSetting);

        return shape;
    }

    public int getBarLength() {
        return barLength;
    }

    public void updateLength(int length) {
        int exp;
        int val;
        // Values under 10 are truncated. Larger values are truncated and divided by ten, keeping
        // one trailing zero. Values at or above Integer.MAX_VALUE keep their top digits and get
        // exp = floor(log10) - 8.
        double value = length / scale;

        String label;
        // round the displayed length and remember how many trailing zeros it has
        if (value < 10) {
            val = (int) value;
            exp = 0;
        } else if (value < Integer.MAX_VALUE) {
            val = (int) value / 10;
            exp = 1;
        } else {
            exp = (int) Math.log10(value) - 8;
            val = (int) (value / Math.pow(10, exp));
        }

        if (exp == 0) {
            label = String.format(Locale.getDefault(), "%d " + GraphicLayer.unitNames[unitIndex], val);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < exp; i++) {
                sb.append('0');
            }
            // The zeros go straight after %d, so val 6 with exp 1 reads as 60.
            label = String.format(Locale.getDefault(), "%d" + sb + " " + GraphicLayer.unitNames[unitIndex], val);
        }
        this.label = label;
        // Example: length 100 at scale 1.5 gives value 66.67, val 6 and exp 1, so the label reads
        // 60 and barLength = 60 * 1.5 / density, which is 90 px at density 1.
        barLength = (int) ((Math.pow(10, exp) * val) * scale / density);

        updateGeometry();
    }

    @Override
    public LineThickness getThickness() {
        return thicknessSetting;
    }


    @Override
    public void drawContent(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        int half = barLength / 2;
        PointF p0 = handles.get(0).getCenter();
        // l is 10 px left of the bar's left end, so l2 is exactly the left end and the line spans
        // barLength.
        float l = p0.x - half - 10;
        float t = p0.y - 25 - 10;
        float r = p0.x + (barLength - half) + 10;

        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        float l2 = l + 10;
        // Relative to the center, the bar lies 15 px below it, the ticks run from 2.5 to 27.5 px
        // below it, and the label baseline is 10 px above it.
        float t2 = t + 50;
        canvas.drawLine(l2, t2, l2 + barLength, t2, paint);

        float t3 = t + 62.5f;
        float t4 = t + 37.5f;
        canvas.drawLine(l2, t4, l2, t3, paint);

        canvas.drawLine(l2 + barLength, t4, l2 + barLength, t3, paint);

        paint.setTextSize(30);
        paint.setStrokeWidth(3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, (l + r) / 2, t + 25, paint);

        // When selected, the margin box used for hit testing is outlined with a dashed stroke in
        // the bar color.
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{
                2, 2, 2, 2}, 1));
            canvas.drawPath(path, paint);
        }

    }
}
