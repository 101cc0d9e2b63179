/*
 * A round, draggable handle for an Android canvas overlay. A touch counts as a hit when it is
 * within 25 units of the centre. moveTo places the centre either freely or along the direction
 * stored in constraint. moveBy shifts the centre without applying the constraint. Both methods
 * report the new centre to the move listener. selectAt updates the selection and calls the hit
 * listener on a hit, and fireSelect calls the select listener only while the handle is selected.
 * draw strokes default rings, or a custom path when one is set, at the centre.
 */
package com.melmelor.draw.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class PointHandle
{

    private boolean selected;
    /**
     * Not copied when passed to the one-argument constructor or to an unconstrained moveTo, so
     * later edits through either reference also move the handle.
     */
    private PointF center = new PointF();
    private int color = Color.BLACK;
    /**
     * When set, draw strokes this path in white around the centre instead of the default rings,
     * and color is then unused.
     */
    private Path path = null;

    public interface HitListener
    {
        void onHit(PointHandle me);
    }

    public interface MoveListener
    {
        void onMove(float x, float y);
    }

    public interface SelectListener
    {
        void onSelect(PointHandle me);
    }

    /**
     * When true, moveTo only slides the centre along the direction in constraint. A (0,0)
     * constraint then freezes the handle.
     */
    private boolean constrained = false;

    private HitListener hitListener = null;
    private MoveListener moveListener = null;
    private SelectListener selectListener = null;

    private PointF constraint = new PointF(0.0f, 0.0f);

    private boolean visible = true;
    /**
     * Set by moveTo only while the handle is selected, and cleared only through setModified.
     */
    private boolean modified = false;

    public PointHandle()
    {
        center = new PointF();
        selected = false;
    }

    public PointHandle(PointF aCenter)
    {
        center = aCenter;
        selected = false;
    }

    public PointHandle(PointHandle handle)
    {
        constrained = handle.constrained;
        selected = handle.selected;
        visible = handle.visible;
        constraint = new PointF(handle.constraint.x, handle.constraint.y);

        hitListener = handle.hitListener;
        moveListener = handle.moveListener;
        selectListener = handle.selectListener;
        path = handle.path;
        color = handle.color;

        // The centre is copied before the placement, so a copied constraint keeps it in place; the
        // placement notifies the copied listener.
        center = new PointF(handle.center.x, handle.center.y);
        moveTo(new PointF(handle.center.x, handle.center.y));
    }

    public boolean selectAt(float x, float y)
    {

        float cx = center.x;
        float cy = center.y;

        // 625 is 25 squared, so a hit is any point within the 25-unit ring radius that draw uses.
        // For example, a touch 15 right and 20 down of the centre is exactly 25 away and counts.
        boolean isSelected = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) <= 625.0f;

        // A miss also clears the selection, so each call reflects only the latest touch.
        setSelected(isSelected);

        if (hitListener != null && isSelected)
            hitListener.onHit(this);

        return isSelected;
    }

    /**
     * Same 25-unit test as selectAt, but it changes no selection and calls no listener.
     */
    public boolean isHit(float x, float y)
    {
        float cx = center.x;
        float cy = center.y;

        return ((x - cx) * (x - cx) + (y - cy) * (y - cy)) <= 625.0f;
    }

    public void draw(Canvas canvas)
    {

        if (!visible)
            return;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        float strokeWidth = 3.5f;
        paint.setStrokeWidth(strokeWidth);

        Paint colorPaint = new Paint();
        colorPaint.setAntiAlias(true);
        colorPaint.setStyle(Paint.Style.STROKE);
        colorPaint.setColor(color);
        colorPaint.setStrokeWidth(strokeWidth / 3.0f);

        if (path == null) {
            canvas.drawCircle(center.x, center.y, 2.0f, paint);
            canvas.drawCircle(center.x, center.y, 25.0f, paint);

            // The white ring at radius 25 with width 3.5 spans 23.25 to 26.75. The colour rings
            // sit at 25 ∓ 3.5/3 with width 3.5/3, so they cover the inner and outer thirds of it
            // and leave a white band between two coloured edges.
            canvas.drawCircle(center.x, center.y, 23.833334f, colorPaint);
            canvas.drawCircle(center.x, center.y, 26.166666f, colorPaint);
        }
        else {
            // Path coordinates are relative to the centre, and save/restore keeps the translation
            // from affecting later drawing.
            canvas.save();
            canvas.translate(center.x, center.y);
            canvas.drawPath(path, paint);

            canvas.restore();
        }
    }

    public PointF getConstraint()
    {
        return constraint;
    }

    public PointF getCenter()
    {
        return center;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isModified()
    {
        return modified;
    }

    public boolean isConstrained()
    {
        return constrained;
    }

    /**
     * Unlike moveTo, this ignores any constraint and never marks the handle modified, but it still
     * notifies the move listener.
     */
    public void moveBy(float x, float y)
    {
        center.offset(x, y);

        if (moveListener != null)
            moveListener.onMove(center.x, center.y);
    }

    public void setSelected(boolean aSelected)
    {
        selected = aSelected;
    }

    public void setModified(boolean aModified)
    {
        modified = aModified;
    }

    public void setColor(int aColor)
    {
        color = aColor;
    }

    /**
     * Keeps the given point itself and returns this so the call can be chained after construction.
     */
    public PointHandle setConstraint(PointF aConstraint)
    {
        constraint = aConstraint;
        constrained = true;
        return this;
    }

    public void setHitListener(HitListener aHitListener)
    {
        hitListener = aHitListener;
    }

    public void setMoveListener(MoveListener aMoveListener)
    {
        moveListener = aMoveListener;
    }

    public void setSelectListener(SelectListener aSelectListener)
    {
        selectListener = aSelectListener;
    }

    public void setPath(Path aPath)
    {
        path = aPath;
    }

    public void moveTo(PointF where)
    {

        if (constrained) {

            // A (0,0) direction returns before the notification below, so the move listener is not
            // called.
            if (constraint.x == 0.0f && constraint.y == 0.0f)
                return;

            if (constraint.x != 0.0f) {

                // Horizontal constraint: only x follows the target.
                if (constraint.y == 0.0f) {
                    center.x = where.x;
                }
                else {

                    float width = StrictMath.abs(constraint.x);
                    float height = StrictMath.abs(constraint.y);

                    // Moves along the direction, deriving the change from the larger component so
                    // the ratio stays at most 1. For example, with constraint (1,2) and a target
                    // 10 below the centre, the slope is 0.5, so x shifts 5 and y takes the
                    // target's y.
                    if (width < height) {
                        float slope = constraint.x / constraint.y;
                        center.x += slope * (where.y - center.y);
                        center.y = where.y;
                    }
                    else {
                        float m = constraint.y / constraint.x;
                        center.y += m * (where.x - center.x);
                        center.x = where.x;
                    }
                }
            }
            else {
                // Reached only with x zero and y nonzero, so this is a vertical constraint.
                center.y = where.y;
            }
        }
        else {
            // Stores the caller's point itself rather than a copy.
            center = where;
        }

        if (isSelected())
            setModified(true);

        // Reached by every move that is not frozen, including the placement in the copy
        // constructor.
        if (moveListener != null)
            moveListener.onMove(center.x, center.y);
    }

    public void clearConstraint()
    {
        constraint = new PointF(0.0f, 0.0f);
        constrained = false;
    }

    public boolean fireSelect()
    {
        // Returns whether the listener was called.
        if (selectListener != null && isSelected()) {
            selectListener.onSelect(this);
            return true;
        }

        return false;
    }
}
