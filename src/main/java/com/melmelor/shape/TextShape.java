/*
 * A text box shape whose rectangle spans two point handles. updateGeometry orders the corners and
 * keeps the box at least 50 units wide and tall. drawContent wraps the label to the box width,
 * grows the box downwards when the text needs more height, and outlines the box with dashes while
 * it is selected. showEditDialog takes a new label and applies it as a TextChangeCommand through
 * the shared command history, so the change can be undone.
 */
package com.melmelor.shape;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.bms.bmspix.R;
import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.graphic.command.TextChangeCommand;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

public class TextShape extends Shape {
    /**
     * If set, this receives an empty message with what 0 each time the edit dialog is dismissed.
     */
    private Handler handler;

    public TextShape(PointF start, PointF end, float density) {
        super(density);
        this.type = GraphicType.TYPE_TEXT;
        handles.add(new PointHandle(start));
        handles.add(new PointHandle(end));
        setLabel(ShapeFactory.tipLabel);
        updateGeometry();
    }

    private void onConfirmClicked(EditText editText, Dialog dialog, View button) {
        // Empty input records no command and keeps the current label, and the dialog is dismissed
        // either way.
        if (editText.getText().length() != 0) {
            GraphicLayer.commands.execute(new TextChangeCommand(this, editText.getText().toString()));
        }
        dialog.dismiss();
    }

    private void onDialogDismissed(InputMethodManager inputManager, EditText editText, DialogInterface dialog) {
        if (this.handler != null)
            this.handler.sendEmptyMessage(0);

        // Runs on every dismissal, including OK and Cancel, and hides the soft keyboard.
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void setLabel(String text) {
        this.label = text;
    }


    @Override
    public void updateGeometry() {
        path = new Path();
        PointF start = handles.get(0).getCenter();
        PointF end = handles.get(1).getCenter();
        // Normalize so that start is the top-left and end the bottom-right corner
        if (start.x > end.x || start.y > end.y) {
            // Puts the smaller x and y into start. For example, start (100, 80) and end (40, 200)
            // become (40, 80) and (100, 200).
            RectF rectF = new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y),
                    Math.max(start.x, end.x), Math.max(start.y, end.y));
            start.set(rectF.left, rectF.top);
            end.set(rectF.right, rectF.bottom);
        }

        // Restrict minimum width of the box
        if (start.x + 50 > end.x) {
            // When handle 0 is selected the start corner moves, otherwise the end corner does. For
            // example, start.x 100 and end.x 130 give start.x 80 when handle 0 is selected and
            // end.x 150 when it is not.
            if (handles.get(0).isSelected()) {
                start.x = end.x - 50;
            } else {
                end.x = start.x + 50;
            }
        }

        // Restrict minimum height of the box
        if (start.y + 50 > end.y) {
            if (handles.get(0).isSelected()) {
                start.y = end.y - 50;
            } else {
                end.y = start.y + 50;
            }
        }

        path.addRect(start.x, start.y, end.x, end.y, Path.Direction.CW);
        // The clip region uses the box corners truncated to int.
        region.setPath(path, new Region((int) start.x, (int) start.y,
                (int) end.x, (int) end.y));
    }

    public void showEditDialog(Context context) {
        View panel = View.inflate(context, R.layout.panel_edit, null);
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(panel);

        EditText editText = panel.findViewById(R.id.edt_input);
        // The current label is shown as a hint rather than as text, so the field starts empty.
        editText.setHint(label);
        editText.setSelectAllOnFocus(true);
        editText.setVisibility(View.VISIBLE);

        Button btnOK = panel.findViewById(R.id.btn_ok);
        Button btnCancel = panel.findViewById(R.id.btn_cancel);
        final InputMethodManager inputManager = (InputMethodManager) panel.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        btnOK.setOnClickListener((button) -> onConfirmClicked(editText, dialog, button));

        // Cancel only dismisses the dialog, and the dismiss listener set below still runs.
        btnCancel.setOnClickListener((button) -> dialog.dismiss());

        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog width is five times the icon_size dimension, and the window attributes are
        // set after show.
        params.width = context.getResources().getDimensionPixelSize(R.dimen.icon_size) * 5;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setOnDismissListener((dismissed) -> onDialogDismissed(inputManager, editText, dismissed));
        editText.requestFocus();

        inputManager.showSoftInput(editText, 0);
    }

    @Override
    public TextShape copy() {
        PointF start = new PointF();
        PointF end = new PointF();
        start.set(handles.get(0).getCenter());
        end.set(handles.get(1).getCenter());
        TextShape text = new TextShape(start, end, this.density);
        // This overwrites the tip label set by the constructor; the handler and the selection
        // state are not copied.
        text.label = this.label;
        text.setMovable(controlsEnabled);
        text.setControlPoint(this.getCenter());
        text.color = this.color;
        text.thickness = this.thickness;
        return text;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void drawContent(Canvas canvas) {
        // This white stroke paint is used only for the selection guide.
        Paint paint = new Paint();
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        PointF start = handles.get(0).getCenter();
        PointF end = handles.get(1).getCenter();

        TextPaint tpaint = new TextPaint();
        tpaint.setColor(this.color);
        // Text size grows with the square root of thickness, so a thickness of 4 gives 20 × 2 =
        // 40.
        tpaint.setTextSize((float) (20.0 * Math.sqrt(this.thickness)));
        tpaint.setAntiAlias(true);
        // Wraps at the box width, with no extra line spacing and with font padding included.
        StaticLayout layout = new StaticLayout(label, tpaint, (int) (end.x - start.x),
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

        // Grow the box downwards when the text does not fit
        if (layout.getHeight() > (end.y - start.y)) {
            // Adds a taller rectangle to the existing path and resets the region. For example, a
            // box 50 tall with a layout 120 tall gets end.y = start.y + 120.
            end.y = start.y + layout.getHeight();
            path.addRect(start.x, start.y, end.x, end.y, Path.Direction.CW);
            region.setPath(path, new Region((int) start.x, (int) start.y,
                    (int) end.x, (int) end.y));
        }

        canvas.save();
        // The layout draws from its own origin, so the canvas is moved to the box's top-left
        // corner and restored afterwards.
        canvas.translate(start.x, start.y);
        layout.draw(canvas);
        canvas.restore();

        if (selected) {
            Path guide = new Path();
            DashPathEffect dashPath = new DashPathEffect(new float[]{3, 3, 3, 3}, 1);
            guide.addRect(start.x, start.y, end.x, end.y, Path.Direction.CW);
            paint.setPathEffect(dashPath);
            canvas.drawPath(guide, paint);

            for (PointHandle handle : handles)
                handle.draw(canvas);
        }
    }

}
