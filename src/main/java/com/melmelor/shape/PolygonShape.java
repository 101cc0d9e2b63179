/*
 * Draws and measures a closed polygon whose vertices are point handles kept in the inherited
 * handle list in outline order. Every geometry update rebuilds the outline path, sums the edge
 * lengths into the perimeter, and computes the area only for three or more vertices with no
 * crossing edges. It then rebuilds the hit region and rewrites the label. A toggle editor built on
 * the first vertex selects an add or remove mode. The select listener shared by the vertices then
 * inserts a midpoint vertex or deletes the tapped one through the command history, and deselecting
 * the shape resets that mode.
 */
package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;
import android.text.Spanned;

import com.melmelor.graphic.command.InsertElementCommand;
import com.melmelor.graphic.command.RemoveElementCommand;
import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.draw.overlay.ToggleHandles;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.BlendMode;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;
import java.util.Vector;

public class PolygonShape extends Shape {

    /**
     * Perimeter comes from scaleLength and area is scaled by density squared; area is set to -1
     * when it cannot be computed, and updateLabel then leaves the area line out.
     */
    private double perimeter = 0;
    private double area = 0;

    private ToggleHandles editor = null;

    private final PointHandle.SelectListener handleListener = new PointHandle.SelectListener() {
        @Override
        public void onSelect(PointHandle handle) {
            // A handle that reports itself modified has the flag cleared and this event is
            // swallowed, so neither edit mode acts on it.
            if (handle.isModified()) {
                handle.setModified(false);
                return;
            }

            // add mode: insert a new vertex halfway to the next one
            if ((editor.getState() == BlendMode.STATE_ADD) && handle.isSelected()) {
                // Example: with four vertices, tapping index 3 wraps nextIndex to 0, so the new
                // vertex is placed on the closing edge and inserted at index 4.
                int index = handles.indexOf(handle);
                if (index >= handles.size()) {
                    return;
                }

                int nextIndex = (index + 1) % handles.size();
                float x1 = handles.get(nextIndex).getCenter().x;
                float y1 = handles.get(nextIndex).getCenter().y;
                float x0 = handle.getCenter().x;
                float y0 = handle.getCenter().y;
                // Midpoint of the tapped vertex and the next one, e.g. (0,0) and (10,4) give
                // (5,2).
                float x = (x1 + x0) / 2;
                float y = (y1 + y0) / 2;
                PointHandle newHandle = new PointHandle(new PointF(x, y));
                newHandle.setSelectListener(handleListener);
                GraphicLayer.commands.execute(new InsertElementCommand(PolygonShape.this, index + 1, newHandle));
                // The minus control is offered only while more than three vertices exist, matching
                // the removal guard below.
                editor.setMinusVisible(handles.size() > 3);
                GraphicLayer.commands.commit();
            }

            // remove mode: delete the vertex, keeping at least three
            if ((editor.getState() == BlendMode.STATE_SUB) && handle.isSelected()) {
                int index = handles.indexOf(handle);
                // Index 0 is never removed, and that is the vertex the editor was built with;
                // removal also needs more than three vertices, so this path never leaves fewer
                // than three.
                if (index != 0 && handles.size() > 3) {
                    GraphicLayer.commands.execute(new RemoveElementCommand(PolygonShape.this, index, handles.get(index)));
                    editor.setMinusVisible(handles.size() > 3);
                }
            }
        }
    };

    /**
     * Example: center (100,100), w 40 and h 20 give corners at x 80/120 and y 90/110. They are
     * added as TL, BL, BR, TR so consecutive edges go round the box without crossing.
     */
    public PolygonShape(PointF center, float w, float h, float dens) {
        super(dens);
        type = GraphicType.TYPE_POLYGON;
        float rx = w / 2;
        float ry = h / 2;

        PointHandle TL = new PointHandle(new PointF(center.x - rx, center.y - ry));
        PointHandle TR = new PointHandle(new PointF(center.x + rx, center.y - ry));
        PointHandle BL = new PointHandle(new PointF(center.x - rx, center.y + ry));
        PointHandle BR = new PointHandle(new PointF(center.x + rx, center.y + ry));

        TL.setSelectListener(handleListener);
        TR.setSelectListener(handleListener);
        BL.setSelectListener(handleListener);
        BR.setSelectListener(handleListener);

        handles.add(TL);
        handles.add(BL);
        handles.add(BR);
        handles.add(TR);

        editor = new ToggleHandles(TL);
        controlPoint = new TextLabel(center);
        updateGeometry();
    }

    /**
     * The points are handed to the handles as given, and the label starts at their average;
     * vertices must not be empty, since both the average and handles.get(0) need at least one
     * point.
     */
    public PolygonShape(Vector<PointF> vertices, float dens) {
        super(dens);

        type = GraphicType.TYPE_POLYGON;

        float cx = 0;
        float cy = 0;
        for (PointF p : vertices) {
            cx = cx + p.x;
            cy = cy + p.y;

            PointHandle handle = new PointHandle(p);
            handle.setSelectListener(handleListener);

            handles.add(handle);
        }

        cx = cx / vertices.size();
        cy = cy / vertices.size();

        editor = new ToggleHandles(handles.get(0));
        controlPoint = new TextLabel(new PointF(cx, cy));
        updateGeometry();
    }

    @Override
    public void updateLabel() {
        SpannableString spanText;

        // Unit index 0 shows rounded raw values. Other units divide perimeter by scale and area by
        // scale squared and show two decimals; e.g. perimeter 250 at scale 2 shows 125.00.
        if (unitIndex == 0) {
            String perimeterText = ShapeFactory.perimeterLabel + " " + Math.round(perimeter) + " " + GraphicLayer.unitNames[unitIndex];
            if (area > 0) {
                String areaText = ShapeFactory.areaLabel + " " + Math.round(area) + " " + GraphicLayer.unitNames[unitIndex];
                perimeterText = perimeterText + "\n" + areaText;
            }
            spanText = new SpannableString(perimeterText);
        } else {
            String perimeterText = ShapeFactory.perimeterLabel + " " + String.format(Locale.getDefault(), "%.2f", (perimeter / scale)) + " " + GraphicLayer.unitNames[unitIndex];
            if (area > 0) {
                String areaText = ShapeFactory.areaLabel + " " + String.format(Locale.getDefault(), "%.2f", (area / (scale * scale))) + " " + GraphicLayer.unitNames[unitIndex];
                // The appended "2" is the last character, which the span below targets.
                perimeterText = perimeterText + "\n" + areaText + "2";
            }
            spanText = new SpannableString(perimeterText);
            if (area > 0) {
                // shrink the trailing "2" as the square exponent
                ScaleSpan spanParts = new ScaleSpan(0.2f);
                spanText.setSpan(spanParts, perimeterText.length() - 1, perimeterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        controlPoint.layoutText(spanText);
    }

    @Override
    public void updateGeometry() {
        path = new Path();

        PointF p0 = handles.get(0).getCenter();
        path.moveTo(p0.x, p0.y);

        perimeter = 0;
        // The loop runs once per vertex and its last step goes back to vertex 0, so the path is
        // closed and the closing edge is counted in the perimeter.
        for (int i = 0; i < handles.size(); i++) {
            PointF pi = handles.get((i + 1) % handles.size()).getCenter();
            path.lineTo(pi.x, pi.y);
            perimeter = perimeter
                    + scaleLength(Math.hypot(p0.x - pi.x, p0.y - pi.y));
            p0 = pi;
        }

        int n = handles.size();
        if ((n < 3) || selfIntersects()) {
            area = -1;
        } else {
            // shoelace formula
            float a = handles.get(0).getCenter().y * (handles.get(n - 1).getCenter().x - handles.get(1).getCenter().x);
            for (int i = 1; i < n; i++) {
                a = a + handles.get(i).getCenter().y * (handles.get(i - 1).getCenter().x - handles.get((i + 1) % n).getCenter().x);
            }
            area = Math.abs(a) / 2;
            area = density * density * area;
        }

        RectF rect = new RectF();
        path.computeBounds(rect, true);
        // The region is clipped to the path bounds truncated to ints.
        region.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
        updateLabel();
    }

    /**
     * Endpoints lying on the other segment give a zero cross product, which is not > 0, so
     * touching or collinear overlapping segments count as intersecting. Example: (0,0)-(2,2) and
     * (0,2)-(2,0) give a1=4, a2=-4, a3=-4, a4=4, so the result is true.
     */
    public boolean segmentsIntersect(PointF p1, PointF p2, PointF p3, PointF p4) {
        // bounding boxes do not overlap
        if (
            Math.max(p1.x, p2.x) < Math.min(p3.x, p4.x)
            || Math.max(p1.y, p2.y) < Math.min(p3.y, p4.y)
            || Math.max(p3.x, p4.x) < Math.min(p1.x, p2.x)
            || Math.max(p3.y, p4.y) < Math.min(p1.y, p2.y)
        ) {
            return false;
        }

        // each segment's endpoints must not lie strictly on the same side of the other segment
        float a1 = (p1.x - p3.x) * (p4.y - p3.y) - (p1.y - p3.y) * (p4.x - p3.x);
        float a2 = (p2.x - p3.x) * (p4.y - p3.y) - (p2.y - p3.y) * (p4.x - p3.x);
        float a3 = (p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x);
        float a4 = (p4.x - p1.x) * (p2.y - p1.y) - (p4.y - p1.y) * (p2.x - p1.x);

        return !(a1 * a2 > 0) && !(a3 * a4 > 0);
    }

    /**
     * Edge k runs from vertex k to k+1, with the last edge wrapping to 0, and j starts at i+2 so
     * neighbouring edges are skipped. For four vertices only pairs (0,2) and (1,3) are tested, and
     * a triangle is never tested at all.
     */
    public boolean selfIntersects() {
        int n = getHandleCount();
        for (int i = 0; i < n - 1; i++)
            for (int j = i + 2; j < n; j++) {
                // the first and last edges are adjacent
                if ((i != 0) || (j != n - 1)) {
                    if (segmentsIntersect(
                            handles.get(i).getCenter(),
                            handles.get(i + 1).getCenter(),
                            handles.get((j)).getCenter(),
                            handles.get((j + 1) == n ? 0 : (j + 1)).getCenter()
                    )) {
                        return true;
                    }
                }
            }
        return false;
    }

    @Override
    public PolygonShape copy() {
        // Fresh PointF objects are passed so the copy is built from its own points. The
        // constructor recenters the label, so its position is set again explicitly.
        Vector<PointF> handleCopy = new Vector<PointF>();
        for (PointHandle handle : handles) {
            handleCopy.add(new PointF(handle.getCenter().x, handle.getCenter().y));
        }
        PolygonShape shape = new PolygonShape(handleCopy, density);

        shape.setMovable(controlsEnabled);
        PointF pt = controlPoint.getPosition();
        shape.setControlPoint(new PointF(pt.x, pt.y));
        shape.color = color;
        shape.thickness = thickness;
        return shape;
    }

    @Override
    public boolean hitTest(float x, float y) {
        // While selected, a touch on the editor deselects every vertex and is consumed here; any
        // other touch falls through to the base hit test.
        if (selected && editor.selectAt(x, y)) {
            for (PointHandle h : handles) {
                h.setSelected(false);
            }
            return true;
        }
        return super.hitTest(x, y);
    }

    @Override
    public void drawContent(Canvas canvas) {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(thickness);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        // The outline is rebuilt from the current handle positions in the same closed order as
        // updateGeometry.
        Path sides = new Path();
        sides.moveTo(handles.get(0).getCenter().x, handles.get(0).getCenter().y);
        for (int i = 0; i < handles.size(); i++)
            sides.lineTo(handles.get((i + 1) % handles.size()).getCenter().x, handles.get((i + 1) % handles.size()).getCenter().y);

        canvas.drawPath(sides, paint);

        if (selected) {
            for (PointHandle h : handles) {
                h.draw(canvas);
            }
            editor.draw(canvas);
        }
        if (controlsEnabled) {
            controlPoint.draw(canvas, selected, density);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Leaving selection resets the editor so an add or remove mode does not persist into the
        // next selection.
        if (!selected) {
            editor.reset();
        }
        super.setSelected(selected);
    }
}
