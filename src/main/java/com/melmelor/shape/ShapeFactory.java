/*
 * Builds the drawing and measuring shapes at default positions around the middle of the screen,
 * and loads shared label strings and line colors from resources. The constructor fills static
 * fields that the shape classes read, e.g. distanceLabel in updateLabel, so each new factory
 * overwrites them for all shapes. createShape returns a new shape for most types, but keeps one
 * scale bar and one calibration line per factory and returns that same instance, selected again,
 * on each request. Types without a case return null.
 */
package com.melmelor.shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.GraphicType;

public class ShapeFactory {
    /**
     * Created on the first scale bar request and reused afterwards.
     */
    public ScaleBarShape scaleBarShape = null;
    private final Context context;
    /**
     * Static, so every shape uses the values from the most recent constructor or loadLabels call;
     * they are null until then.
     */
    static String lengthLabel, diameterLabel, distanceLabel, widthLabel, heightLabel, perimeterLabel, areaLabel, angleLabel, dotNumberLabel, tipLabel;

    /**
     * Cached like scaleBarShape.
     */
    private LineMeasure calibrationShape = null;

    public ShapeFactory(Context context) {
        this.context = context;
        loadLabels();

        lineColor1 = context.getResources().getColor(R.color.line_color1);
        lineColor2 = context.getResources().getColor(R.color.line_color2);
        lineColor3 = context.getResources().getColor(R.color.line_color3);
        lineColor4 = context.getResources().getColor(R.color.line_color4);
        lineColor5 = context.getResources().getColor(R.color.line_color5);
        lineColor6 = context.getResources().getColor(R.color.line_color6);
        lineColor7 = context.getResources().getColor(R.color.line_color7);
    }

    /**
     * Filled from color resources by the constructor; 0 until a factory has been built.
     */
    public static int lineColor1,
            lineColor2,
            lineColor3,
            lineColor4,
            lineColor5,
            lineColor6,
            lineColor7;

    /**
     * Re-reads every label string from the context's resources into the static fields.
     */
    public void loadLabels()
    {
        Resources res = context.getResources();
        lengthLabel = res.getString(R.string.str_lbl_length);
        diameterLabel = res.getString(R.string.str_lbl_diameter);
        distanceLabel = res.getString(R.string.str_lbl_distance);
        widthLabel = res.getString(R.string.str_lbl_width);
        heightLabel = res.getString(R.string.str_lbl_height);
        perimeterLabel = res.getString(R.string.str_lbl_perimeter);
        areaLabel = res.getString(R.string.str_lbl_area);
        angleLabel = res.getString(R.string.str_lbl_angle);
        dotNumberLabel = res.getString(R.string.str_lbl_dotnumb);
        tipLabel = res.getString(R.string.str_lbl_tip);
    }

    /**
     * Synchronized, so two concurrent calls cannot both create the cached scale bar or calibration
     * line.
     */
    public synchronized Shape createShape(GraphicType type, float density) {
        Shape shape = null;

        // Offsets shrink as density grows. Density 2 gives offsetX 100 and offsetY 50, so the
        // default line runs from center - 50 to center + 50 (100 px), and the double line fills a
        // 100 by 50 box.
        float offsetX = 200/density, offsetY = 100/density;

        switch (type) {
            case TYPE_DOT:
                shape = new PointMarker(new PointF(MainActivity.screenMaxPx / 2.0F, MainActivity.screenMinPx / 2.0F), density);
                break;

            case TYPE_TEXT:
                // The text box spreads wider than the line types: x reaches center ∓ offsetX,
                // while y spans center ∓ offsetY/2.
                shape = new TextShape(new PointF(MainActivity.screenMaxPx / 2.0F - offsetX, (MainActivity.screenMinPx - offsetY) / 2.0F),
                        new PointF(MainActivity.screenMaxPx / 2.0F + offsetX, (MainActivity.screenMinPx + offsetY) / 2.0F), density);
                break;

            case TYPE_LINE://画线
                shape = new LineShape(new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F), density);
                break;

            case TYPE_DOUBLELINE://测线宽-加入画双线 
                // The points follow DoubleLineShape's parameter order. p1 top-left and p4
                // top-right form one line, p2 bottom-left and p3 bottom-right the other, and p5-p6
                // a vertical span through the center, so the span starts offsetY px long before
                // scaling.
                shape = new DoubleLineShape(new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, (MainActivity.screenMinPx - offsetY) / 2.0F),
                        new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, (MainActivity.screenMinPx + offsetY) / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, (MainActivity.screenMinPx + offsetY) / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, (MainActivity.screenMinPx - offsetY) / 2.0F),
                        new PointF(MainActivity.screenMaxPx / 2, (MainActivity.screenMinPx - offsetY) / 2.0F),
                        new PointF(MainActivity.screenMaxPx / 2, (MainActivity.screenMinPx + offsetY) / 2.0F),
                        density);
                break;

            case TYPE_ARROWLINE:
                shape = new ArrowShape(new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F), density);
                break;

            case TYPE_CORNER:
                // The first point sits left of center; the other two sit to the right, above and
                // below it.
                shape = new AngleMeasure(new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, (MainActivity.screenMinPx - offsetY) / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, (MainActivity.screenMinPx + offsetY) / 2.0F),
                        density);
                break;

            case TYPE_CIRCLE:
                // The center, plus a second point offsetX/2 to its right.
                shape = new CircleMeasure(new PointF(MainActivity.screenMaxPx / 2.0F, MainActivity.screenMinPx / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F), density);
                break;

            case TYPE_RECTANGLE:
                shape = new RectangleShape(new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, (MainActivity.screenMinPx - offsetY) / 2.0F),
                        new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, (MainActivity.screenMinPx + offsetY) / 2.0F), density);
                break;

            case TYPE_POLYGON:
                // The center and the raw offsets are passed straight through.
                shape = new PolygonShape(new PointF(MainActivity.screenMaxPx / 2.0F, MainActivity.screenMinPx / 2.0F),
                        offsetX, offsetY, density);
                break;

            case TYPE_SCALEBAR:
                // Built once; later requests get the same bar back.
                if (scaleBarShape == null)
                    scaleBarShape = new ScaleBarShape(new PointF(MainActivity.screenMaxPx / 2.0F, MainActivity.screenMinPx / 2.0F), density);

                scaleBarShape.setSelected(true);
                return scaleBarShape;

            case TYPE_CALIBRATION:
                // Cached the same way, starting where the default line does.
                if (calibrationShape == null)
                    calibrationShape = new LineMeasure(new PointF((MainActivity.screenMaxPx - offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F),
                            new PointF((MainActivity.screenMaxPx + offsetX) / 2.0F, MainActivity.screenMinPx / 2.0F), density);
                calibrationShape.setSelected(true);
                return calibrationShape;

            // Types without a case leave shape null, which is what gets returned.
            default:
                break;
        }
        return shape;
    }
}
