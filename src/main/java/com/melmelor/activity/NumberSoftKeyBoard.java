/*
 * Numeric keypad drawn as a grid of 4 rows and 3 columns, with keyGap pixels between cells. Keys 0
 * to 10 are labelled from KEY_LABELS, and key 11 shows the localized delete text. keyAt maps a
 * touch point to a key index and keyRect maps an index back to its cell, both using the same
 * cell-size formula. onDraw uses the inherited colours, sizes and pressedKey to paint the
 * background, gap lines, pressed highlight and labels.
 */
package com.melmelor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.bms.bmspix.R;

public class NumberSoftKeyBoard extends NumericKeypadView {
    Paint paint = new Paint();
    TextPaint textPaint = new TextPaint();
    Rect textBounds = new Rect();

    public NumberSoftKeyBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberSoftKeyBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberSoftKeyBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Example: a width of 300 with keyGap 6 gives cells 96 px wide, so x = 150 falls in column 150
     * / 102 = 1. A touch inside a gap counts as the key to its left or above.
     */
    @Override
    protected int keyAt(float x, float y) {
        int key = -1;

        // Touches outside the view return -1. Edges are inclusive, so x == width still maps to the
        // last column.
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
            return key;
        }

        int width = getWidth();
        int height = getHeight();
        int rowCount = 4;
        int columnCount = 3;

        // 计算竖线的宽度和横线的高度
        int verticalLineWidth = (width - keyGap * 2) / columnCount;
        int horizontalLineHeight = (height - keyGap * (rowCount - 1)) / rowCount;

        int xIndex = (int) (x / (verticalLineWidth + keyGap));
        int yIndex = (int) (y / (horizontalLineHeight + keyGap));

        // Row-major numbering: row 1, column 2 is key 5.
        key = yIndex * columnCount + xIndex;
        return key;
    }


    protected Rect keyRect(int id) {
        // Only indices 0 to 11 have cells; any other index gets null.
        if (id < 0 || id >= 12) return null;

        Point start = new Point();
        Point end = new Point();

        int width = getWidth();
        int height = getHeight();
        int rowCount = 4;
        int columnCount = 3;

        // 计算竖线的宽度和横线的高度
        int verticalLineWidth = (width - keyGap * 2) / columnCount;
        int horizontalLineHeight = (height - keyGap * (rowCount - 1)) / rowCount;

        int xIndex = id % columnCount;
        int yIndex = id / columnCount;

        // Example for a 300x400 view with gap 6: cells are 96x95, so key 4 (row 1, column 1) spans
        // (102, 101) to (198, 196).
        start.x = xIndex * (verticalLineWidth + keyGap);
        start.y = yIndex * (horizontalLineHeight + keyGap);
        end.x = start.x + verticalLineWidth;
        end.y = start.y + horizontalLineHeight;

        return new Rect(start.x, start.y, end.x, end.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int rowCount = 4;
        int columnCount = 3;

        // 计算竖线的宽度和横线的高度
        int verticalLineWidth = (width - keyGap * 2) / columnCount;
        int horizontalLineHeight = (height - keyGap * (rowCount - 1)) / rowCount;

        canvas.drawColor(backgroundColor);

        paint.setColor(transparentColor);
        // One line per column boundary and row boundary, drawn with a stroke as wide as the gap
        // and placed at the far edge of each cell.
        paint.setStrokeWidth(keyGap);

        for (int i = 0; i < columnCount - 1; i++) {
            float x = (i * (verticalLineWidth + keyGap)) + verticalLineWidth;
            canvas.drawLine(x, 0, x, height, paint);
        }

        for (int i = 0; i < rowCount - 1; i++) {
            float y = (i * (horizontalLineHeight + keyGap)) + horizontalLineHeight;
            canvas.drawLine(0, y, width, y, paint);
        }

        //绘制按下时的颜色
        if (pressedKey != -1) {
            Rect rect = keyRect(pressedKey);
            if (rect != null) {
                paint.setColor(pressedColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
            }
        }

        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        int labelMargin = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
        // Only keys 0 to 10 take their text from KEY_LABELS; key 11 is drawn separately below.
        for (int id = 0; id < 11; id++) {
            Rect rect = keyRect(id);
            String text = KEY_LABELS[id];
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            // A label that does not fit is shrunk with fitTextSize. The smaller size then stays in
            // effect for the following labels in this loop, because the size is reset only before
            // the delete key.
            if (textBounds.width() > rect.width() || textBounds.height() > rect.height()) {
                float adjustedTextSize = fitTextSize(text, rect.width(), rect.height(), labelMargin);
                textPaint.setTextSize(adjustedTextSize);
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
            }

            // Places the baseline so the text bounds sit vertically centred. For a cell from 101
            // to 196 with text 40 px tall, y = 196 - 27.5 = 168.5.
            float y = rect.bottom - (rect.height() - textBounds.height()) / 2f;
            canvas.drawText(text, rect.centerX(), y, textPaint);
        }

        String text = getResources().getString(R.string.str_file_delete);
        Rect rect = keyRect(11);
        // Resets to the default size before measuring the delete label, so shrinking done in the
        // loop does not carry over.
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        if (textBounds.width() > rect.width() || textBounds.height() > rect.height()) {
            float adjustedTextSize = fitTextSize(text, rect.width(), rect.height(), labelMargin);
            textPaint.setTextSize(adjustedTextSize);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        }
        float y = rect.bottom - (rect.height() - textBounds.height()) / 2f;
        canvas.drawText(text, rect.centerX(), y, textPaint);
    }
}
