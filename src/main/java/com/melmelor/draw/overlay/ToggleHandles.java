/*
 * A pair of round plus and minus buttons that follow a given handle and switch a blend state. The
 * constructor places them to the left of the handle and sets their outline paths. It also takes
 * over the handle's move listener, so every move of that handle repositions both buttons. A hit on
 * a button toggles state through the hit listener. draw fills whichever button matches the current
 * state in red, and hiding the minus button also clears a subtract state.
 */
package com.melmelor.draw.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.melmelor.toupview.BlendMode;

public class ToggleHandles
{
    /**
     * Buttons sit 50 units left of the tracked handle and 31.25 above and below it, leaving 12.5
     * between their 25-radius circles.
     */
    private final PointHandle plusHandle;
    private final PointHandle minusHandle;

    private BlendMode state = BlendMode.STATE_ADD;

    private boolean minusVisible = true;

    public ToggleHandles(PointHandle handle)
    {
        plusHandle = new PointHandle(
            new PointF(handle.getCenter().x - 50.0f, handle.getCenter().y - 31.25f));

        minusHandle = new PointHandle(
            new PointF(handle.getCenter().x - 50.0f, handle.getCenter().y + 31.25f));

        Path plusPath = new Path();

        plusPath.addCircle(0.0f, 0.0f, 25, Path.Direction.CW);
        plusPath.moveTo(0.0f, -25);
        plusPath.lineTo(0.0f, 25);
        plusPath.moveTo(-25, 0.0f);
        plusPath.lineTo(25, 0.0f);

        plusHandle.setPath(plusPath);

        Path minusPath = new Path();

        minusPath.addCircle(0.0f, 0.0f, 25, Path.Direction.CW);
        minusPath.moveTo(-25, 0.0f);
        minusPath.lineTo(25, 0.0f);
        minusHandle.setPath(minusPath);

        // A hit only toggles the state; the buttons' own selection is not read here.
        plusHandle.setHitListener((p) -> onPlusSelected(p));
        minusHandle.setHitListener((p) -> onMinusSelected(p));

        // Replaces any move listener already on the handle.
        handle.setMoveListener((x, y) -> moveHandles(x, y));
    }

    private void togglePlus()
    {

        // Plus switches between add and normal, and from subtract it goes straight to add;
        // toggleMinus mirrors this for subtract.
        if (state == BlendMode.STATE_ADD)
            state = BlendMode.STATE_NORMAL;
        else
            state = BlendMode.STATE_ADD;
    }

    private void toggleMinus()
    {

        if (state == BlendMode.STATE_SUB)
            state = BlendMode.STATE_NORMAL;
        else
            state = BlendMode.STATE_SUB;
    }

    private void onPlusSelected(PointHandle plusHandle)
    {
        togglePlus();
    }

    private void onMinusSelected(PointHandle minusHandle)
    {
        toggleMinus();
    }

    private void moveHandles(float x, float y)
    {
        plusHandle.moveTo(new PointF(x - 50.0f, y - 31.25f));
        minusHandle.moveTo(new PointF(x - 50.0f, y + 31.25f));
    }

    public boolean selectAt(float x, float y)
    {
        // Minus is tested only when plus misses, so on a plus hit the minus selection keeps its
        // old value.
        return plusHandle.selectAt(x, y) || minusHandle.selectAt(x, y);
    }

    public boolean isNear(float x, float y)
    {
        // Checks proximity without selecting or toggling.
        return plusHandle.isHit(x, y) || minusHandle.isHit(x, y);
    }

    public void draw(Canvas canvas)
    {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Red fills the active button; the handle's draw then strokes its white outline path over
        // the fill.
        int color = state == BlendMode.STATE_ADD ? Color.RED : Color.BLACK;
        paint.setColor(color);
        canvas.drawCircle(plusHandle.getCenter().x, plusHandle.getCenter().y, 25.0f, paint);
        // paint now holds the minus fill colour, used only if minus is visible.
        color = state == BlendMode.STATE_SUB ? Color.RED : Color.BLACK;
        paint.setColor(color);
        plusHandle.draw(canvas);

        if (minusVisible) {
            canvas.drawCircle(minusHandle.getCenter().x, minusHandle.getCenter().y, 25.0f, paint);
            minusHandle.draw(canvas);
        }
    }

    public BlendMode getState()
    {
        return state;
    }

    /**
     * Clears selection and state but leaves the minus visibility unchanged.
     */
    public void reset()
    {
        plusHandle.setSelected(false);
        minusHandle.setSelected(false);

        state = BlendMode.STATE_NORMAL;
    }

    public void setMinusVisible(boolean isVisible)
    {
        // Hiding minus drops an active subtract back to normal.
        if (!isVisible && state == BlendMode.STATE_SUB)
            state = BlendMode.STATE_NORMAL;

        minusVisible = isVisible;
    }
}
