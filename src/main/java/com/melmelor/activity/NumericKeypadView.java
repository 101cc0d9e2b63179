/*
 * Provides the common behaviour of an on-screen numeric keypad; subclasses lay out the keys and
 * map a touch point to a key index through keyAt. The constructor reads the gap, text size and
 * colours from styled attributes, falling back to resource defaults. onTouchEvent tracks one
 * pressed key through down, move and up and calls dispatchKey only when the finger lifts on the
 * key it went down on. dispatchKey turns the index into a label for KeyListener.onKey, or into
 * onSpecialKey. fitTextSize is a helper that finds a text size filling a key.
 */
package com.melmelor.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bms.bmspix.R;
import com.melmelor.toupview.AttrIds;

public abstract class NumericKeypadView extends View {

    /**
     * Indices 0 to 8 hold "1" to "9" and 10 holds "0"; index 9 is the dot key, but dispatchKey
     * reports it as "DOT" rather than this label.
     */
    protected static final String[] KEY_LABELS = {"1", "2", "3", "4", "5", "6", "7",
            "8", "9", "./", "0"};

    protected int keyGap;
    protected float textSize;
    protected int backgroundColor;
    protected int pressedColor;
    protected int transparentColor;
    protected int textColor;

    /**
     * -1 means no key is held.
     */
    protected int pressedKey = -1;

    protected KeyListener keyListener = null;

    public NumericKeypadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumericKeypadView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumericKeypadView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Each value below falls back to a resource default when the layout does not set that
        // attribute.
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                AttrIds.attrsList);

        keyGap = attributes.getDimensionPixelSize(
                2,
                getResources().getDimensionPixelSize(R.dimen.icon_gap));
        textSize = attributes.getDimension(
                5,
                getResources().getDimension(R.dimen.popWindow_textSizeSmall));
        backgroundColor = attributes.getColor(
                3,
                getResources().getColor(R.color.btn_background));
        pressedColor = attributes.getColor(
                0,
                getResources().getColor(R.color.btn_pressed));
        transparentColor = attributes.getColor(
                1,
                getResources().getColor(R.color.transparent));
        textColor = attributes.getColor(
                4,
                getResources().getColor(R.color.text));

        attributes.recycle();
    }

    /**
     * Returns 0 when the margins leave no room, for example a width of 100 with a margin of 60.
     */
    protected static float fitTextSize(String text, int targetWidth,
                                       int targetHeight, int margin) {
        targetWidth -= margin * 2;
        targetHeight -= margin * 2;
        if (targetWidth <= 0 || targetHeight <= 0) {
            return 0f;
        }

        TextPaint paint = new TextPaint();
        Rect rect = new Rect();

        // Double the size until the text overflows both bounds, then bisect until it
        // fits and comes within 5 pixels of the target width or height.
        float size = 1f;
        while (true) {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), rect);
            // Doubling continues while either dimension still fits, so it stops only when both
            // overflow.
            if (rect.width() > targetWidth && rect.height() > targetHeight) {
                break;
            }

            size *= 2f;
        }
        float min = 0f;
        float max = size;
        // The search starts midway between 0 and the first size that overflowed.
        size = (min + size) / 2f;
        while (true) {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), rect);
            // A size is accepted when it fits the width, with the height allowed up to 5 px over,
            // and is within 5 px of the width or the height. Otherwise the range is halved toward
            // the side that fits.
            if (rect.width() <= targetWidth && !(rect.height() > targetHeight + 5f)) {
                if (rect.width() >= targetWidth - 5f
                        || rect.height() >= targetHeight - 5f) {
                    break;
                }
                min = size;
            } else {
                max = size;
            }
            size = (min + max) / 2f;
        }
        return size;
    }

    protected abstract int keyAt(float x, float y);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Indices 12 and 13 pass the range check but are ignored; 11 calls onSpecialKey; indices
     * outside 0 to 13 do nothing.
     */
    protected void dispatchKey(int key) {
        if (keyListener == null) {
            return;
        }
        if (key < 0 || key >= 14) {
            return;
        }

        String c;
        if (key == 9) {
            c = "DOT";
        } else if (key >= 11) {
            if (key == 11) {
                keyListener.onSpecialKey();
            }
            return;
        } else {
            c = KEY_LABELS[key];
        }
        keyListener.onKey(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressedKey = keyAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Staying on the held key returns early without a redraw. Moving off cancels the
                // press for the rest of the gesture, because pressedKey becomes -1.
                if (keyAt(event.getX(), event.getY()) == pressedKey) {
                    return true;
                }
                pressedKey = -1;
                break;
            // Only a press still held on its key when the finger lifts is dispatched.
            case MotionEvent.ACTION_UP:
                if (pressedKey != -1) {
                    dispatchKey(pressedKey);
                }
                pressedKey = -1;
                break;
            // Cancel and any other action drop the press.
            default:
                pressedKey = -1;
        }
        // Redraws so the change in pressedKey is shown; returning true keeps the rest of the
        // gesture coming to this view.
        invalidate();
        return true;
    }

    public void setKeyboardClickListener(KeyListener listener) {
        keyListener = listener;
    }

    public interface KeyListener {
        void onKey(String c);

        void onSpecialKey();
    }
}
