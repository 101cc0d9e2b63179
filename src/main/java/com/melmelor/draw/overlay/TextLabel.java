/*
 * A text box drawn as centred white text over a dark band. Its centre is position plus offset.
 * layoutText sizes the box to the widest line, with minWidth and minHeight as lower limits. move
 * shifts the position and can keep the box within bounds. When an anchor is set, draw places the
 * label along a line rotated about that anchor instead of at position. layoutText must run before
 * draw, because draw reads the layout's height.
 */
package com.melmelor.draw.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextLabel
{

    /**
     * setPositionDirect stores the caller's point itself, while setPosition and the constructor
     * copy it.
     */
    private PointF position;
    private float rotation = 0.0f;
    private StaticLayout layout = null;
    private float width = 400.0f;
    /**
     * Set by layoutText and 0 until then, so containsPoint and the clamp in move treat the box as
     * flat before layout.
     */
    private float height;
    private float minWidth = 400.0f;
    private float minHeight = 0.0f;
    private boolean clamp = true;
    /**
     * Read by move only while clamp is true, and all start at 0.
     */
    private float minX = 0.0f;
    private float maxX = 0.0f;
    private float minY = 0.0f;
    private float maxY = 0.0f;
    /**
     * When non-null, draw places the label on a line rotated about this point instead of at
     * position.
     */
    private PointF anchor = null;
    private PointF offset = new PointF(0.0f, 0.0f);

    public TextLabel(PointF pos)
    {
        position = new PointF(pos.x, pos.y);
    }

    public boolean containsPoint(float x, float y)
    {
        // An axis-aligned test around position plus offset. It does not account for the rotation
        // or anchor placement used by draw.
        return StrictMath.abs(x - position.x - offset.x) <= width / 2.0f && StrictMath.abs(y - position.y - offset.y) <= height / 2.0f;
    }

    public PointF getPosition()
    {
        return position;
    }

    /**
     * Maps only the position; rotation, size and offset stay unchanged.
     */
    public void transform(Matrix matrix)
    {

        float[] pts = new float[2];

        pts[0] = position.x;
        pts[1] = position.y;

        matrix.mapPoints(pts);

        position.x = pts[0];
        position.y = pts[1];
    }

    public void move(float x, float y)
    {

        position.offset(x, y);

        // Keeps the whole box inside the bounds. For example, minX 0, maxX 1000 and width 400
        // limit x to 200..800. On each axis the lower limit is tested first.
        if (clamp) {

            if (position.x < minX + width / 2.0f)
                position.x = minX + width / 2.0f;
            else if (position.x > maxX - width / 2.0f)
                position.x = maxX - width / 2.0f;

            if (position.y < minY + height / 2.0f)
                position.y = minY + height / 2.0f;
            else if (position.y > maxY - height / 2.0f)
                position.y = maxY - height / 2.0f;
        }
    }

    public void setRotation(float r)
    {
        rotation = r;
    }

    public void setBounds(float minX, float maxX, float minY, float maxY)
    {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public void setClamp(boolean aClamp)
    {
        clamp = aClamp;
    }

    public void setPosition(PointF aPosition)
    {
        position = new PointF(aPosition.x, aPosition.y);
    }

    public void setPositionDirect(PointF aPosition)
    {
        position = aPosition;
    }

    public void setMinHeight(int minHeight)
    {
        this.minHeight = minHeight;
    }

    public void setMinWidth(int minWidth)
    {
        this.minWidth = minWidth;
    }

    public void setOffset(PointF aOffset)
    {
        offset = aOffset;
    }

    public void setAnchor(PointF aAnchor)
    {
        anchor = aAnchor;
    }

    public void layoutText(SpannableString text)
    {

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(30.0f);

        // Width starts at minWidth and grows to fit the widest line. For example, minWidth 400
        // with lines measuring 250 and 520 gives 520.
        width = minWidth;
        int start = 0, end = 0;

        for (int i = 0; i < text.length(); i++) {

            if (text.charAt(i) == '\n') {
                end = i;
                width = Math.max(width, textPaint.measureText(text, start, end));
                // start becomes the newline's own index, so each later segment is measured
                // starting from that newline.
                start = i;
            }
        }

        end = text.length();
        width = Math.max(width, textPaint.measureText(text, start, end));
        layout = new StaticLayout(text, textPaint, (int)width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // height is at least minHeight even when the text is shorter.
        height = Math.max(layout.getHeight(), minHeight);
    }

    public void draw(Canvas canvas, boolean selected, double scale)
    {

        canvas.save();

        if (anchor != null) {
            canvas.translate(anchor.x, anchor.y);
            canvas.rotate(rotation);
            // The distance from anchor to position, signed by the side of the anchor that position
            // lies on horizontally. For example, anchor (0,0) and position (-30,40) give -50,
            // placing the label 50 units along the negative rotated x axis.
            float signedDistance = (float)(Math.sqrt(Math.pow(position.x - anchor.x, 2.0) + Math.pow(position.y - anchor.y, 2.0)) *
                                   (position.x - anchor.x) / StrictMath.abs(position.x - anchor.x));
            canvas.translate(signedDistance + offset.x, offset.y);
        }
        else {
            canvas.translate(position.x + offset.x, position.y + offset.y);
        }

        // Moves the origin to the box's top-left corner, where the layout starts drawing.
        canvas.translate(-width / 2.0f, -height / 2.0f);

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.rgb(38, 38, 38));
        shadowPaint.setStyle(Paint.Style.FILL);

        // The band is centred on the text's vertical middle. For example, a layout height of 40
        // with height 100 gives a band from -30 to 70.
        canvas.drawRect(
            0.0f, (layout.getHeight() - height) / 2.0f, width, (layout.getHeight() + height) / 2.0f, shadowPaint);

        if (layout != null)
            layout.draw(canvas);

        if (selected) {

            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setColor(Color.WHITE);

            Path shadowPath = new Path();
            shadowPaint.setStrokeWidth(3.0f);

            DashPathEffect shadowDash = new DashPathEffect(new float[] {3.0f, 3.0f, 3.0f, 3.0f}, 1.0f);

            // A dashed outline 5 units outside the width-by-height box.
            shadowPath.addRect(
                -5.0f, -5.0f, 5.0f + width, 5.0f + height, Path.Direction.CW);

            shadowPaint.setPathEffect(shadowDash);
            canvas.drawPath(shadowPath, shadowPaint);
        }

        canvas.restore();
    }
}
