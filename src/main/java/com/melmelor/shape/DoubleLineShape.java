/*
 * Draws and edits a width measurement: two line segments joined by a dashed span, with the span's
 * scaled length shown in a text label. Six handles hold the geometry; in list order, 0-4 is the
 * first line, 5-1 the second line and 2-3 the span. After a handle drag, constrainHandles works on
 * copies of the handle centers, re-derives the dependent points, and commits them only when every
 * checked point stays inside the bounds. moveBy sends each touch to the label, to one handle
 * through constrainHandles, or to a whole-shape translation. updateGeometry then rebuilds the
 * outline path, hit region, length and label text from the handles.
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
import android.text.SpannableString;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

public class DoubleLineShape extends Shape {

    /**
     * Span length between handles 2 and 3 after scaleLength. It is set by the constructor,
     * constrainHandles and updateGeometry, and read by updateLabel.
     */
    private double length = 0;

    @Override
    public void updateLabel() {
        // Unit index 0 prints the length rounded to a whole number. Any other unit divides by
        // scale and prints two decimals in the default locale, e.g. length 123.456 with scale 10
        // gives 12.35, or 12,35 under a comma-decimal locale.
        SpannableString str= (unitIndex==0)?new SpannableString(ShapeFactory.distanceLabel + " " + Math.round(length) + " " + GraphicLayer.unitNames[unitIndex])
                :new SpannableString(ShapeFactory.distanceLabel + " " + String.format(Locale.getDefault(),"%.2f", length/scale) + " " + GraphicLayer.unitNames[unitIndex]);
        controlPoint.layoutText(str);
    }

    /**
     * Sum of the axis gaps; drawContent only uses it to decide which end of the second line lies
     * farther from the span end.
     */
    private float manhattanDistance(PointF a, PointF b)
    {
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
    }

    /**
     * Inclusive check against the shape's min/max bounds.
     */
    private boolean isInBounds(PointF p)
    {
        return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
    }

    /**
     * Called by moveBy after the selected handle has been moved to the touch point, with dragStart
     * holding that handle's previous center. Returns false, leaving every handle except the
     * dragged one untouched, when the span has zero length or a checked point falls outside the
     * bounds; the caller then puts the dragged handle back.
     */
    private boolean constrainHandles()
    {
        PointHandle h0 = handles.get(0), h1 = handles.get(1), h2 = handles.get(2);
        PointHandle h3 = handles.get(3), h4 = handles.get(4),  h5 = handles.get(5);

        // These are copies, so a refused move changes no handle. s1/s3 are the first line (handles
        // 0 and 4), s4/s2 the second line (5 and 1), s5/s6 the span (2 and 3).
        PointF s1 = new PointF(h0.getCenter().x, h0.getCenter().y), s2=new PointF(h1.getCenter().x, h1.getCenter().y);
        PointF s3 = new PointF(h4.getCenter().x, h4.getCenter().y), s4=new PointF(h5.getCenter().x, h5.getCenter().y);
        PointF s5 = new PointF(h2.getCenter().x, h2.getCenter().y), s6=new PointF(h3.getCenter().x, h3.getCenter().y);

        // The unit direction of the span is taken after the dragged handle has moved. If s5 equals
        // s6, len is 0 and dx, dy become NaN, so the move is refused below.
        double len = Math.hypot(s6.x - s5.x, s6.y - s5.y);
        float dx = (s6.x - s5.x) / (float) len, dy = (s6.y - s5.y) / (float) len;

        length = scaleLength(len);

        float dl0 = 0, dl1 = 0, nl1 = 0, nl2 = 0;
        // Only the first selected handle in the order 0, 2, 3, 4 gets a branch. Handles 1 and 5
        // have none, so dragging them only goes through the bounds check.
        if (h0.isSelected()) //direction
        {
            // Dragging an end of the first line re-centres the span on that line: s5 and s6 shift
            // together until s5 sits at the line's midpoint, keeping the span's length and
            // direction.
            PointF mid = new PointF((s3.x + s1.x) / 2, (s3.y + s1.y) / 2);
            PointF t = new PointF(mid.x - s5.x, mid.y - s5.y);
            s5.offset(t.x, t.y);
            s6.offset(t.x, t.y);
        }
        else if (h2.isSelected())  //middle point
        {
            // t is how far the span start moved from dragStart. The first line moves by the same
            // amount so it stays attached to s5, while s6 and the second line stay put.
            PointF t = new PointF(s5.x - dragStart.x, s5.y - dragStart.y);
            s1.offset(t.x, t.y);
            s3.offset(t.x, t.y);
        }
        else if (h3.isSelected())  //length
        {
            // Dragging the span end rotates the span about s5. The first line is rebuilt through
            // s5, perpendicular to the new direction, keeping each endpoint's distance from s5.
            dl0 = (float)Math.hypot(s1.x - s5.x, s1.y - s5.y);
            dl1 = (float)Math.hypot(s3.x - s5.x, s3.y - s5.y);

            // With direction (0,1) and dl0 = 50, s1 lands at (s5.x - 50, s5.y), and s3 lands dl1
            // px the other way.
            s1 = new PointF(s5.x - dl0*dy, s5.y + dl0*dx); //right
            s3 = new PointF(s5.x + dl1*dy, s5.y - dl1*dx); //left

            // Distances of the second line's endpoints from the old span end, reused around the
            // new s6.
            nl1 = (float)Math.hypot(s4.x - dragStart.x, s4.y - dragStart.y);
            nl2 = (float)Math.hypot(s2.x - dragStart.x, s2.y - dragStart.y);

            //judge right line from left line
            int signl0 = (s1.x - s5.x)*(s4.x - dragStart.x) + (s1.y - s5.y)*(s4.y - dragStart.y)>0?-1:1;
            // The signs keep each second-line end on the same side as its partner on the first
            // line. If s4 pointed the same way from the old span end as s1 now does from s5, the
            // dot product is positive and signl0 becomes -1, which places s4 along (-dy, dx), the
            // side s1 uses.
            int signl1 = (s3.x - s5.x)*(s2.x - dragStart.x) + (s3.y-s5.y)*(s2.y - dragStart.y)>0?1:-1;

            // s4 and s2 go onto the perpendicular through the new s6 at their earlier distances
            // nl1 and nl2.
            s4.set(s6.x + signl0*nl1*dy, s6.y - signl0*nl1*dx);
            s2.set(s6.x + signl1*nl2*dy, s6.y - signl1*nl2*dx);
        }
        else if (h4.isSelected()) //direction
        {
            // Same re-centring as for handle 0, triggered from the other end of the first line.
            PointF mid = new PointF((s3.x + s1.x) / 2, (s3.y + s1.y) / 2);
            PointF t = new PointF(mid.x - s5.x, mid.y - s5.y);
            s5.offset(t.x, t.y);
            s6.offset(t.x, t.y);
        }

        // The span start s5 is not among the checked points.
        boolean inbounds = len > 0 && isInBounds(s1) && isInBounds(s4) && isInBounds(s2)
                && isInBounds(s3) && isInBounds(s6);


        if (inbounds) {
            // Constraints are cleared before the moves and set again afterwards from the new
            // direction: (dy, -dx) across the span for the four line ends, and (dx, dy) along it
            // for the span start. Handle 3 never gets one.
            h0.clearConstraint();
            h5.clearConstraint();
            h1.clearConstraint();
            h4.clearConstraint();
            h2.clearConstraint();
            h0.moveTo(s1);
            h5.moveTo(s4);
            h1.moveTo(s2);
            h4.moveTo(s3);
            h2.moveTo(s5);
            h3.moveTo(s6);

            h0.setConstraint(new PointF(dy, -dx));
            h5.setConstraint(new PointF(dy, -dx));
            h1.setConstraint(new PointF(dy, -dx));
            h4.setConstraint(new PointF(dy, -dx));
            h2.setConstraint(new PointF(dx, dy));
        }

        return inbounds;
    }

    /**
     * Parameters map to handles as p1→0, p3→1, p5→2, p6→3, p4→4, p2→5, so p1-p4 and p2-p3 are the
     * lines and p5-p6 the span. For the factory's vertical span the direction is (0,1), which
     * gives the line ends the constraint (1,0).
     */
    public DoubleLineShape(PointF p1, PointF p2, PointF p3, PointF p4, PointF p5, PointF p6, float density) {
        super(density);
        type = GraphicType.TYPE_DOUBLELINE;

        double len = Math.hypot(p5.x - p6.x, p5.y - p6.y);
        length = scaleLength(len);
        float dx = (p6.x - p5.x) / (float) len, dy = (p6.y - p5.y) / (float) len;

        // Handle order: 0-4 and 5-1 are the two lines, 2-3 is the measured span.
        PointHandle h0=new PointHandle(p1);
        h0.setConstraint(new PointF(dy, -dx));
        PointHandle h1=new PointHandle(p3);
        h1.setConstraint(new PointF(dy, -dx));
        handles.add(h0);
        handles.add(h1);
        handles.add(new PointHandle(p5));
        handles.get(2).setConstraint(new PointF(dx, dy));
        handles.add(new PointHandle(p6));
        PointHandle h4=new PointHandle(p4);
        h4.setConstraint(new PointF(dy, -dx));
        handles.add(h4);
        PointHandle h5=new PointHandle(p2);
        h5.setConstraint(new PointF(dy, -dx));
        handles.add(h5);

        // getCenter needs handles 0 and 1 already in the list; updateGeometry then fills the path,
        // region, length and label text.
        controlPoint = new TextLabel(getCenter());
        updateGeometry();
    }

    @Override
    public void updateGeometry()
    {
        // The outline runs 0→4→1→5 through the four line ends, so the hit region covers the
        // quadrilateral between the two lines.
        path = new Path();
        PointHandle h0 = handles.get(0), h1 = handles.get(1);
        PointHandle h2 = handles.get(2), h3 = handles.get(3);
        PointHandle h4 = handles.get(4), h5 = handles.get(5);
        PointF s1 = h0.getCenter(), s2 = h1.getCenter();
        PointF s3 = h4.getCenter(), s4 = h5.getCenter();
        PointF s5 = h2.getCenter(), s6 = h3.getCenter();

        path.moveTo(s1.x, s1.y);
        path.lineTo(s3.x, s3.y);
        path.lineTo(s2.x, s2.y);
        path.lineTo(s4.x, s4.y);
        path.lineTo(s1.x, s1.y);

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // The region is clipped to the path's integer bounds; moveBy tests touches against it to
        // start a whole-shape drag.
        region.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));

        double len = Math.hypot(s5.x - s6.x, s5.y - s6.y);
        length = scaleLength(len);

        updateLabel();
    }

    @Override
    public DoubleLineShape copy() {
        // The locals are named after handle slots, not constructor parameters. Passing (p1, p4,
        // p2, p3, p5, p6) feeds each center back into the slot it came from, e.g. handle 5 (local
        // p4) becomes the constructor's p2.
        PointF p1 = new PointF(), p2 = new PointF(), p5 = new PointF(), p6 = new PointF(), p3 = new PointF(), p4 = new PointF();
        p1.set(handles.get(0).getCenter());
        p2.set(handles.get(1).getCenter());
        p5.set(handles.get(2).getCenter());
        p6.set(handles.get(3).getCenter());
        p3.set(handles.get(4).getCenter());
        p4.set(handles.get(5).getCenter());

        DoubleLineShape shape = new DoubleLineShape(p1, p4, p2, p3, p5, p6, density);
        // The constructor puts the label at the center, so the current label position, movable
        // state, color and thickness are copied afterwards.
        shape.setMovable(controlsEnabled);

        PointF pt = controlPoint.getPosition();
        shape.setControlPoint(new PointF(pt.x, pt.y));
        shape.color = color;
        shape.thickness = thickness;
        return shape;
    }

    @Override
    public PointF getCenter() {
        if (handles.isEmpty()) return null;
        float x = 0, y = 0;
        // Averages handles 0 and 1, one end of each line. In the factory layout these are opposite
        // corners, so the result is the middle of the outline.
        for (int i = 0; i < 2; ++i) {
            x += handles.get(i).getCenter().x;
            y += handles.get(i).getCenter().y;
        }
        return new PointF(x / 2, y /2);
    }

    @Override
    public void drawContent(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(thickness);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        PointF s1 = handles.get(0).getCenter(), s2 = handles.get(1).getCenter();
        PointF s3 = handles.get(4).getCenter(), s4 = handles.get(5).getCenter();
        PointF s5 = handles.get(2).getCenter(), s6 = handles.get(3).getCenter();

        //left line
        canvas.drawLine(s1.x, s1.y, s3.x, s3.y, paint);
        //right line
        canvas.drawLine(s4.x, s4.y, s2.x, s2.y, paint);

        // Span dash pattern: 3 on, 3 off, phase 1.
        paint.setPathEffect(new DashPathEffect(new float[]{3,3,3,3}, 1));
        Path spanPath = new Path();
        spanPath.moveTo(s5.x, s5.y);
        spanPath.lineTo(s6.x, s6.y);

        // The dot product of s4→s6 and s6→s2 is negative only when s6 lies outside the second
        // line's segment. The dashed span is then extended to whichever end is farther from s6.
        // E.g. s4 = (50,100), s2 = (150,100), s6 = (200,100) gives (-150,0)·(50,0) < 0; s4 is
        // farther (150 vs 50), so the dash runs on to (50,100).
        if ((s4.x - s6.x)*(s6.x - s2.x) + (s4.y - s6.y)*(s6.y - s2.y) < 0) {
            spanPath.lineTo((manhattanDistance(s2, s6) > manhattanDistance(s4, s6)) ? s2.x : s4.x, (manhattanDistance(s2, s6) > manhattanDistance(s4, s6)) ? s2.y : s4.y);
        }
        canvas.drawPath(spanPath, paint);

        if (selected) {
            for (PointHandle handle : handles) handle.draw(canvas);

            // A white three-quarter arc of radius 12.5 marks handle 3, the span end.
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3.5f);
            canvas.drawArc(s6.x - 12.5f, s6.y - 12.5f, s6.x + 12.5f, s6.y + 12.5f, 0,
                    270, false, paint);
        }

        if (controlsEnabled) controlPoint.draw(canvas, selected, density);
    }

    @Override
    public void moveBy(float x, float y) {
        // Touches outside the bounds are dropped without updating lastTouch, so the next accepted
        // touch takes its delta from the last accepted one.
        if (x < minX || x > maxX || y < minY || y > maxY) return;

        float dx = x - lastTouch.x;
        float dy = y - lastTouch.y;

        // With labelHit and controls enabled, only the label moves.
        if (controlsEnabled && labelHit) {
            if (controlPoint != null) controlPoint.move(dx, dy);
        } else {
            boolean handleMoved = false;
            // Only the first selected handle moves; dragStart keeps its old center for
            // constrainHandles and for rollback.
            for (PointHandle handle : handles) {
                if (handle.isSelected()) {
                    handleMoved = true;
                    dragStart.set(handle.getCenter().x, handle.getCenter().y);
                    handle.moveTo(new PointF(x, y));
                    break;
                }
            }
            if (handleMoved) {
                boolean inbounds = constrainHandles();
                // Only the dragged handle needs restoring, since constrainHandles changed nothing
                // else on refusal.
                if (!inbounds) {
                    for (PointHandle handle : handles) {
                        if (handle.isSelected()) {
                            handle.moveTo(dragStart);
                            break;
                        }
                    }
                } else {
                    updateGeometry();
                    onTranslated(dx, dy);
                }
            } else if (region.contains((int)x, (int)y))  // translate rectangle
            {
                // Whole-shape drag: the delta is corrected so the moved outline stays inside the
                // bounds, with one side checked per axis. E.g. with minX = 0 and a shifted left
                // edge at -5, dx grows by 5 so the edge lands on 0.
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                bounds.offset(dx, dy);
                if (bounds.left < minX) {
                    dx += minX - bounds.left;
                }
                else if (bounds.right > maxX){
                    dx += maxX - bounds.right;
                }

                if (bounds.top < minY) {
                    dy += minY - bounds.top;
                }
                else if (bounds.bottom > maxY){
                    dy += maxY - bounds.bottom;
                }

                // Handles, extra points, label and path all move by the same corrected delta, and
                // the region is rebuilt from the moved path.
                for (PointHandle handle : handles) {
                    handle.moveBy(dx, dy);
                }

                for (int i = 0; i < extraPoints.size(); i++) {
                    extraPoints.get(i).offset(dx, dy);
                }

                if (controlPoint != null) controlPoint.move(dx, dy);
                path.offset(dx, dy);

                RectF bound = new RectF();
                path.computeBounds(bound, true);
                region.setPath(path, new Region((int)bound.left, (int)bound.top, (int)bound.right, (int)bound.bottom));
            }
        }

        lastTouch = new PointF(x, y);
    }

    @Override
    protected void onTranslated(float dx, float dy) {
        // Only a drag of span handle 2 or 3 shifts the label, and by half the delta.
        if (handles.get(2).isSelected() || handles.get(3).isSelected())
            controlPoint.move(dx / 2, dy / 2);
    }
}
