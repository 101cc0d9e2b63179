/*
 * Base for editable overlay shapes. It holds the handles, an outline path with its hit region, an
 * optional text label (controlPoint), colour, thickness and a drag boundary. Subclasses rebuild
 * path, region and extraPoints from the handles in updateGeometry and paint in drawContent. On
 * touch, hitTest or isControlHit records lastTouch. moveBy then takes the delta from it and moves
 * the selected handle, translates the whole shape inside the bounds, or moves only the label, then
 * stores the new lastTouch. setBounds must come first: with all-zero bounds, moveBy ignores every
 * point except (0,0).
 */
package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;

import java.util.Vector;

public abstract class Shape {
    /**
     * Pointer position recorded by hitTest, isControlHit and moveBy; moveBy measures its deltas
     * from it.
     */
    PointF lastTouch = new PointF(0, 0);
    String label = "";

    protected Path path = new Path();
    protected Region region = new Region();
    protected TextLabel controlPoint = null;
    protected Vector<PointHandle> handles = new Vector<>();
    /**
     * Points derived from the handles, such as an arrow's head tips; moveBy offsets them with the
     * shape, and updateGeometry refills them.
     */
    Vector<PointF> extraPoints = new Vector<>();
    PointF dragStart = new PointF();
    /**
     * When set on a movable shape, moveBy drags only the label.
     */
    boolean labelHit = false;
    protected GraphicType type = GraphicType.TYPE_NONE;
    protected boolean selected;
    protected boolean controlsEnabled = true;

    /**
     * Always one of 1, 3, 5, 7 or 9 when set through setThickness, matching getThickness.
     */
    protected int thickness = 3;
    protected int color = ShapeFactory.lineColor1;

    private boolean modified = false;
    private boolean visible = true;
    /**
     * Divisor for label values when unitIndex is not 0.
     */
    public double scale = 1.0f;
    public int unitIndex = 0;
    /**
     * Multiplier used by scaleLength; set by the constructor and setScale.
     */
    public float density = 1.0f;
    /**
     * Drag limits for moveBy and the label, set by setBounds.
     */
    float minX = 0.0f;
    float maxX = 0.0f;
    float minY = 0.0f;
    float maxY = 0.0f;

    private ShapeListener mListener = null;

    public interface ShapeListener {
        void onShapeChanged(Shape shape);
    }

    /**
     * New shapes start selected. controlPoint is still null here, so subclasses create it after
     * this runs.
     */
    Shape(float scale) {
        density = scale;
        setSelected(true);
    }

    /**
     * With clone false the caller's vector is shared, so later changes show on both sides. With
     * clone true each handle is copied into the existing vector. Geometry is not rebuilt in either
     * case.
     */
    public void setHandles(Vector<PointHandle> handles, boolean clone) {
        if (!clone) {
            this.handles = handles;
        } else {
            this.handles.clear();
            for (int i = 0; i < handles.size(); i++)
                this.handles.add(new PointHandle(handles.get(i)));
        }
    }

    public void setControlPoint(PointF pt) {
        if (controlPoint != null) {
            controlPoint.setPosition(pt);
        }
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setLabelHit(boolean hit) {
        labelHit = hit;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setThickness(LineThickness thickness) {
        // Any value outside the five cases leaves thickness unchanged.
        switch (thickness) {
            case THICKNESS_S: {
                this.thickness = 1;
            }
            break;
            case THICKNESS_M: {
                this.thickness = 3;
            }
            break;
            case THICKNESS_L: {
                this.thickness = 5;
            }
            break;
            case THICKNESS_XL: {
                this.thickness = 7;
            }
            break;

            case THICKNESS_XXL: {
                this.thickness = 9;
            }
            break;
            default:
                break;
        }
    }

    public void setListener(ShapeListener listener) {
        mListener = listener;
    }

    /**
     * Sets density, not scale. Listeners are notified before updateGeometry, so they see the old
     * path and label.
     */
    public void setScale(float scale) {
        density = scale;
        onChanged();
        updateGeometry();
    }

    /**
     * Clears modified, lets handles fire their select until the first one returns true, then
     * notifies the listener.
     */
    public void onChanged() {
        setModified(false);

        for (PointHandle v : handles) {
            if (v.fireSelect())
                break;
        }

        if (mListener != null)
            mListener.onShapeChanged(this);
    }

    public void updateLabel() {
    }

    public abstract void updateGeometry();

    public boolean isControlHit(float x, float y) {
        if (controlPoint == null) {
            return false;
        }

        // Only records lastTouch when the label can move and contains the point.
        if (controlsEnabled && controlPoint.containsPoint(x, y)) {
            lastTouch = new PointF(x, y);
            return true;
        }
        return false;
    }

    /**
     * Example: 100 px at density 2 gives 200.
     */
    double scaleLength(double length) {
        return length * density;
    }

    public void onSelectedChanged(boolean selected) {
    }

    public abstract Shape copy();

    public void draw(Canvas canvas) {
        if (visible)
            drawContent(canvas);
    }

    public Vector<PointHandle> getHandles() {
        return handles;
    }

    public int getHandleCount() {
        return handles.size();
    }

    public PointF getControlPosition() {
        if (controlPoint != null)
            return controlPoint.getPosition();
        else
            return null;
    }

    /**
     * Mean of the handle centres; null with no handles. Handles at (0,0) and (10,4) give (5,2).
     */
    public PointF getCenter() {
        if (handles.isEmpty()) {
            return null;
        }

        float sumX = 0, sumY = 0;
        for (PointHandle v : handles) {
            sumX += v.getCenter().x;
            sumY += v.getCenter().y;
        }

        float centerX = sumX / handles.size();
        float centerY = sumY / handles.size();

        return new PointF(centerX, centerY);
    }

    public LineColor getLineColor() {
        // The checks run in the order 6, 5, 4, 3, 2, 7; any colour that matches none is reported
        // as LINE1.
        if (color == ShapeFactory.lineColor6) {
            return LineColor.COLOR_LINE6;
        } else if (color == ShapeFactory.lineColor5) {
            return LineColor.COLOR_LINE5;
        } else if (color == ShapeFactory.lineColor4) {
            return LineColor.COLOR_LINE4;
        } else if (color == ShapeFactory.lineColor3) {
            return LineColor.COLOR_LINE3;
        } else if (color == ShapeFactory.lineColor2) {
            return LineColor.COLOR_LINE2;
        } else if (color == ShapeFactory.lineColor7) {
            return LineColor.COLOR_LINE7;
        } else {
            return LineColor.COLOR_LINE1;
        }
    }

    public Vector<PointF> getExtraPoints() {
        return extraPoints;
    }

    public String getLabel() {
        return label;
    }

    public LineThickness getThickness() {
        // Returns null for any thickness other than the five mapped values.
        switch (thickness) {
            case 1:
                return LineThickness.THICKNESS_S;
            case 3:
                return LineThickness.THICKNESS_M;
            case 5:
                return LineThickness.THICKNESS_L;
            case 7:
                return LineThickness.THICKNESS_XL;
            case 9:
                return LineThickness.THICKNESS_XXL;
        }

        return null;
    }

    public GraphicType getType() {
        return type;
    }

    /**
     * Each handle centre is mapped by the matrix, written back and moved to. The label is
     * transformed too, then updateGeometry rebuilds path, region and extraPoints from the new
     * handles.
     */
    public void transform(Matrix trans) {
        float[] point = new float[2];
        for (PointHandle v : handles) {
            PointF pointF = v.getCenter();
            point[0] = pointF.x;
            point[1] = pointF.y;
            trans.mapPoints(point);
            pointF.x = point[0];
            pointF.y = point[1];
            v.moveTo(pointF);
        }
        if (controlPoint != null)
            controlPoint.transform(trans);

        updateGeometry();
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Handles are tried first, and selectAt can leave one selected for moveBy to drag. Otherwise
     * the region is tested with coordinates truncated to int.
     */
    public boolean hitTest(float x, float y) {
        boolean hit = false;

        for (PointHandle v : handles) {
            if (v.selectAt(x, y)) {
                hit = true;
                break;
            }
        }

        if (!hit) {
            hit = region.contains((int) x, (int) y);
        }

        if (hit) {
            lastTouch = new PointF(x, y);
        }

        return hit;
    }

    public boolean isMovable() {
        return controlsEnabled;
    }

    public boolean isModified() {
        return modified;
    }

    public abstract void drawContent(Canvas canvas);

    public void moveBy(float x, float y) {
        // A point outside the bounds is dropped entirely, and lastTouch keeps its old value.
        if (x < minX || x > maxX || y < minY || y > maxY) {
            return;
        }

        float deltaX = x - lastTouch.x;
        float deltaY = y - lastTouch.y;

        if (!controlsEnabled || !labelHit) {
            boolean handleSelected = false;
            for (PointHandle v : handles) {
                if (v.isSelected()) {
                    handleSelected = true;
                    break;
                }
            }

            // The first selected handle jumps to the pointer's absolute position, not by the
            // delta. Geometry is rebuilt, then onTranslated gets the pointer delta.
            if (handleSelected) {
                for (PointHandle v : handles) {
                    if (v.isSelected()) {
                        dragStart.set(v.getCenter().x, v.getCenter().y);

                        v.moveTo(new PointF(x, y));

                        updateGeometry();

                        onTranslated(deltaX, deltaY);

                        break;
                    }
                }
            } else if (region.contains((int) x, (int) y) || (this instanceof LineShape) || (this instanceof ArrowShape) || (this instanceof LineMeasure)) {
                RectF rect = new RectF();
                path.computeBounds(rect, true);
                rect.offset(deltaX, deltaY);

                // The delta is corrected so the moved bounds stay inside the limits. Example: minX
                // 0 and rect.left -5 after the offset give deltaX += 5. Only one side per axis is
                // corrected.
                if (rect.left < minX) {
                    deltaX += minX - rect.left;
                } else if (rect.right > maxX) {
                    deltaX += maxX - rect.right;
                }

                if (rect.top < minY) {
                    deltaY += minY - rect.top;
                } else if (rect.bottom > maxY) {
                    deltaY += maxY - rect.bottom;
                }

                for (PointHandle v : handles) {
                    v.moveBy(deltaX, deltaY);
                }

                for (int i = 0; i < extraPoints.size(); i++) {
                    extraPoints.get(i).offset(deltaX, deltaY);
                }

                if (controlPoint != null)
                    controlPoint.move(deltaX, deltaY);

                // A translation keeps every length, so the path is offset and the region reset
                // rather than rebuilt through updateGeometry.
                path.offset(deltaX, deltaY);

                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            }
        } else {
            // With a movable shape and labelHit set, only the label moves.
            if (controlPoint != null)
                controlPoint.move(deltaX, deltaY);
        }

        // Stored after every accepted move so the next delta is incremental.
        lastTouch = new PointF(x, y);
    }

    protected void onTranslated(float deltaX, float deltaY) {
    }

    public void setSelected(boolean selected) {
        // Selecting only sets the flag; handle selection is left as it is.
        this.selected = selected;

        // Deselecting also clears handle selection and labelHit.
        if (!selected) {
            for (PointHandle v : handles) {
                v.setSelected(false);
            }

            setLabelHit(false);
        }
    }

    public void setBounds(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // The label gets the same limits as the shape.
        if (controlPoint != null)
            controlPoint.setBounds(minX, maxX, minY, maxY);
    }

    public void setLineColor(LineColor color) {
        switch (color) {
            case COLOR_LINE1:
                this.color = ShapeFactory.lineColor1;
                break;
            case COLOR_LINE2:
                this.color = ShapeFactory.lineColor2;
                break;
            case COLOR_LINE3:
                this.color = ShapeFactory.lineColor3;
                break;
            case COLOR_LINE4:
                this.color = ShapeFactory.lineColor4;
                break;
            case COLOR_LINE5:
                this.color = ShapeFactory.lineColor5;
                break;
            case COLOR_LINE6:
                this.color = ShapeFactory.lineColor6;
                break;
            case COLOR_LINE7:
                this.color = ShapeFactory.lineColor7;
                break;
            default:
                break;
        }

        // Handles take the shape's colour; an unmatched value leaves both unchanged.
        for (PointHandle v : handles) {
            v.setColor(this.color);
        }
    }

    public void setMovable(boolean movable) {
        controlsEnabled = movable;
        // Rebuilt because subclasses can draw and lay out the label differently when it is not
        // movable.
        updateGeometry();
    }

    /**
     * Superscript span that halves the text size and raises the baseline. fraction is kept only
     * inside (0,1), otherwise 0.
     */
    protected static class ScaleSpan extends SuperscriptSpan {
        float fraction = 0.0f;

        ScaleSpan(float fraction) {
            if (fraction > 0.0f && fraction < 1.0f)
                this.fraction = fraction;
        }

        public void updateDrawState(TextPaint tp) {
            // The ascent is read before halving. The shift adds (ascent − smallAscent)·(1 −
            // fraction). With ascent −20 and smallAscent −10, fraction 0 raises the text 10 px, so
            // its top meets the full-size text's top; fraction 0.5 raises it 5 px.
            float ascent = tp.ascent();
            tp.setTextSize(tp.getTextSize() / 2.0f);
            float smallAscent = (tp.getFontMetrics()).ascent;
            tp.baselineShift = (int) (tp.baselineShift + ((ascent - ascent * fraction) - (smallAscent - smallAscent * fraction)));
        }

        public void updateMeasureState(TextPaint tp) {
            // Measuring uses the same smaller size and shift, so layout widths match what is
            // drawn.
            updateDrawState(tp);
        }
    }
}
