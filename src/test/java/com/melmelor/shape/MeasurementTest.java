package com.melmelor.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.Host;
import com.melmelor.MainActivity;
import com.melmelor.graphic.command.AddShapeCommand;
import com.melmelor.graphic.command.CommandHistory;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Measurement drawing and calibration in the viewer on the demo item, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasurementTest {
    // Demo picture 640x360 on an 800x400 screen: 0.9 picture pixels per screen pixel, shapes
    // centred on (400, 200), so the default line runs from x 288.9 to 511.1 (200 pixels).
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GraphicLayer layer;

    private void openViewer() throws Exception {
        activity = (controller = Host.start()).get();
        ((ViewGroup) activity.findViewById(R.id.grid_camlist)).getChildAt(0).performClick();
        Host.idle();
        // GLSurfaceView never starts its renderer here: create the surface by hand, as the GL
        // thread would, so the demo picture's size reaches the layer.
        Object tpView = ((ViewGroup) activity.findViewById(R.id.gl_view_container)).getChildAt(0);
        Field renderer = tpView.getClass().getDeclaredField("renderer");
        renderer.setAccessible(true);
        ((GLSurfaceView.Renderer) renderer.get(tpView)).onSurfaceCreated(null, null);
        Host.idle();
        layer = activity.findViewById(R.id.videographicview);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        Host.idle();
    }

    /** Draws one frame: the layer then tells the tool bar to update. */
    private void frame() {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        Host.idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        Host.idle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++)
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    private static Dialog confirm(int buttonId) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(buttonId).performClick();
        Host.idle();
        return d;
    }

    private static String label(Shape s) throws Exception {
        if (s.controlPoint == null)
            return s.getLabel();
        Field f = s.controlPoint.getClass().getDeclaredField("layout");
        f.setAccessible(true);
        return ((Layout) f.get(s.controlPoint)).getText().toString().replace('\n', '|');
    }

    private Shape shape(int i) {
        List<Shape> list = layer.getGraphicList();
        return list.get(i < 0 ? list.size() + i : i);
    }

    @Test
    public void drawing() throws Exception {
        openViewer();
        int[] tools = {R.id.btn_dot, R.id.btn_line, R.id.btn_doubleline, R.id.btn_arrowline, R.id.btn_corner,
                R.id.btn_rectangle, R.id.btn_polygon, R.id.btn_circle, R.id.btn_text, R.id.btn_scalebar, R.id.btn_scalebar};
        for (int id : tools)
            click(id);
        assertEquals(10, layer.getGraphicList().size());
        assertEquals("Length 200 pixels", label(shape(1)));
        assertEquals("100 pixels", label(shape(-1)));

        // A long press on Delete only asks; its release deletes nothing.
        frame();
        touch(view(R.id.btn_delete), MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view(R.id.btn_delete), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(10, layer.getGraphicList().size());
        confirm(R.id.btn_ok);
        assertEquals(0, layer.getGraphicList().size());

        // A handle drag re-measures, and is one undo step even when lifted off the picture; a tap
        // selects and brings to the front.
        click(R.id.btn_line);
        touch(layer, MotionEvent.ACTION_DOWN, 511.1f, 200);
        touch(layer, MotionEvent.ACTION_MOVE, 600, 200);
        touch(layer, MotionEvent.ACTION_UP, 780, 200);
        assertEquals("Length 280 pixels", label(shape(0)));
        click(R.id.btn_undo);
        assertEquals("Length 200 pixels", label(shape(0)));
        click(R.id.btn_redo);
        assertEquals("Length 280 pixels", label(shape(0)));
        click(R.id.btn_rectangle);
        tap(layer, 620, 200);
        assertTrue(shape(-1) instanceof LineShape);
        frame();
        assertTrue(view(R.id.btn_delete).isEnabled());

        // Property panel: two picker steps (2 x 48 px) give colour 3 and thickness L; the info
        // toggle hides the label.
        click(R.id.btn_prop);
        for (int id : new int[] {R.id.scroller_colorpicker, R.id.scroller_thicknesspicker}) {
            touch(view(id), MotionEvent.ACTION_DOWN, 20, 100);
            touch(view(id), MotionEvent.ACTION_MOVE, 20, 52);
            touch(view(id), MotionEvent.ACTION_MOVE, 20, 4);
            touch(view(id), MotionEvent.ACTION_UP, 20, 4);
        }
        assertEquals(LineColor.COLOR_LINE3, shape(-1).getLineColor());
        assertEquals(LineThickness.THICKNESS_L, shape(-1).getThickness());
        // Once snapped, two thirds of a step (32 px) on is nearer the next entry and takes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        frame();
        for (int id : new int[] {R.id.scroller_colorpicker, R.id.scroller_thicknesspicker}) {
            touch(view(id), MotionEvent.ACTION_DOWN, 20, 100);
            touch(view(id), MotionEvent.ACTION_MOVE, 20, 68);
            touch(view(id), MotionEvent.ACTION_UP, 20, 68);
        }
        assertEquals(LineColor.COLOR_LINE4, shape(-1).getLineColor());
        assertEquals(LineThickness.THICKNESS_XL, shape(-1).getThickness());
        click(R.id.showInfo_prop);
        frame();
        assertFalse(shape(-1).isMovable());
        assertFalse(view(R.id.showInfo_prop).isActivated());
        for (int i = 0; i < 5; i++)
            click(R.id.btn_undo);
        assertTrue(shape(-1).isMovable());
        assertEquals(LineColor.COLOR_LINE1, shape(-1).getLineColor());
        click(R.id.btn_prop);

        // Text: a double tap edits it.
        click(R.id.btn_delete);
        assertEquals(1, layer.getGraphicList().size());
        click(R.id.btn_text);
        tap(layer, 400, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        tap(layer, 400, 200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_input)).setText("Cell");
        confirm(R.id.btn_ok);
        assertEquals("Cell", shape(-1).getLabel());

        // A tap on the empty picture (through the activity) drops the selection and redraws.
        frame();
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 300, at[1] + 380, 0));
        Host.idle();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 300, at[1] + 380, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(shape(-1).isSelected());
        assertTrue(layer.isDirty());
        frame();
        assertFalse(view(R.id.btn_delete).isEnabled());

        // Dots start in add mode: a tap adds one; after minus (left of the first point) a tap on it
        // removes it.
        click(R.id.btn_dot);
        tap(layer, 600, 300);
        assertEquals("Point 2", label(shape(-1)));
        tap(layer, 350, 231.25f);
        tap(layer, 600, 300);
        assertEquals("Point 1", label(shape(-1)));
        // So does the polygon: a tap on a vertex inserts the midpoint to the next one.
        click(R.id.btn_polygon);
        tap(layer, 511.1f, 144.44f);
        assertEquals(5, shape(-1).getHandleCount());
        tap(layer, 238.9f, 175.7f);
        tap(layer, 400, 144.44f);
        assertEquals(4, shape(-1).getHandleCount());
    }

    private View calibrationPanel() {
        return (View) view(R.id.length_calibration).getParent().getParent();
    }

    private void calibrate(String name, String length) {
        View panel = calibrationPanel();
        ((EditText) panel.findViewById(R.id.name_calibration)).setText(name);
        ((EditText) panel.findViewById(R.id.length_calibration)).setText(length);
        panel.findViewById(R.id.add_calibration).performClick();
        Host.idle();
    }

    private void warned(int msg) {
        Dialog d = confirm(R.id.btn_ok);
        assertEquals(activity.getString(msg), ((TextView) d.findViewById(R.id.editNote_text)).getText().toString());
    }

    @Test
    public void calibration() throws Exception {
        openViewer();
        click(R.id.btn_line);
        click(R.id.btn_calibration);
        calibrate("", "");
        warned(R.string.str_calib_warning2);
        calibrate("x10", "abc");
        warned(R.string.str_calib_warning2);
        calibrate("x10", "0");
        warned(R.string.str_calib_warning2);
        // The measuring line, stretched to 240 pixels, is 60 mm: 4 pixels per mm.
        drag(layer, 511.1f, 200, 555.56f, 200);
        ((NumberPicker) calibrationPanel().findViewById(R.id.npv_unitpicker)).setValue(2);
        calibrate("x10", "60");
        assertEquals("Length 50.00 mm", label(shape(0)));
        assertFalse(view(R.id.btn_calibration).isActivated());
        // The system may recreate the activity; the restored calibration panel finds its layer.
        controller.recreate();
        Host.idle();

        // Kept over a restart; the list adds (a duplicate name is refused), selects and deletes.
        openViewer();
        click(R.id.btn_line);
        assertEquals("Length 50.00 mm", label(shape(0)));
        click(R.id.btn_calibration);
        ListView list = activity.findViewById(R.id.list_calibration);
        ((View) list.getParent()).findViewById(R.id.add_calibration).performClick();
        Host.idle();
        calibrate("x10", "10");
        warned(R.string.str_calib_warning1);
        click(R.id.btn_calibration);
        click(R.id.btn_calibration);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.calibration_view).performClick();
        Host.idle();
        assertEquals("Length 200 pixels", label(shape(0)));
        click(R.id.btn_calibration);
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, 250, y, 50, y); // a swipe shows the row's Delete
        assertEquals(row.getWidth() / 3, row.getScrollX());
        row.findViewById(R.id.delete_calibration).performClick();
        Host.idle();
        assertEquals(1, layer.calibrationStore.items.size());
        click(R.id.btn_calibration);
        assertEquals(0, activity.getSharedPreferences("calibration_items", 0).getInt("cali_count", -1));
    }

    @Test
    public void measuredValues() throws Exception {
        new ShapeFactory(RuntimeEnvironment.getApplication());
        // density 2: two picture pixels per screen pixel.
        assertEquals("Length 100 pixels", label(new LineShape(new PointF(0, 0), new PointF(30, 40), 2)));
        assertEquals("Length 100 pixels", label(new ArrowShape(new PointF(0, 0), new PointF(30, 40), 2)));
        assertEquals("Distance 100 pixels", label(new DoubleLineShape(new PointF(0, 0), new PointF(0, 50),
                new PointF(40, 50), new PointF(40, 0), new PointF(20, 0), new PointF(20, 50), 2)));
        assertEquals("Width 60 pixels|Height 20 pixels|Perimeter 160 pixels|Area 1200 pixels",
                label(new RectangleShape(new PointF(40, 20), new PointF(10, 30), 2)));
        assertEquals("Diameter 100 pixels|Perimeter 314 pixels|Area 7854 pixels",
                label(new CircleMeasure(new PointF(0, 0), new PointF(30, 40), 1)));
        assertEquals("Angle 90.00o", label(new AngleMeasure(new PointF(0, 0), new PointF(10, 0), new PointF(0, 10), 1)));
        assertEquals("Perimeter 60 pixels|Area 200 pixels", label(new PolygonShape(new PointF(50, 50), 20, 10, 1)));
        // A crossed outline has no area.
        Vector<PointF> bow = new Vector<>();
        bow.add(new PointF(0, 0)); bow.add(new PointF(10, 10)); bow.add(new PointF(10, 0)); bow.add(new PointF(0, 10));
        assertEquals("Perimeter 48 pixels", label(new PolygonShape(bow, 1)));
    }

    @Test
    public void unitsUnderCalibration() throws Exception {
        new ShapeFactory(RuntimeEnvironment.getApplication());
        // 4 pixels per mm (unit 3); lengths divide by 4, areas by 16.
        Shape[] shapes = {new LineShape(new PointF(0, 0), new PointF(30, 40), 2),
                new RectangleShape(new PointF(40, 20), new PointF(10, 30), 2),
                new CircleMeasure(new PointF(0, 0), new PointF(30, 40), 1),
                new ScaleBarShape(new PointF(0, 0), 1)};
        for (Shape s : shapes) {
            s.scale = 4;
            s.unitIndex = 3;
            s.updateLabel();
        }
        assertEquals("Length 25.00 mm", label(shapes[0]));
        assertEquals("Width 15.00 mm|Height 5.00 mm|Perimeter 40.00 mm|Area 75.00 mm2", label(shapes[1]));
        assertEquals("Diameter 25.00 mm|Perimeter 78.54 mm|Area 490.87 mm2", label(shapes[2]));
        // The bar's nominal 100 pixels are 25 mm, rounded down to 20 mm and drawn 80 pixels long.
        assertEquals("20 mm", label(shapes[3]));
        assertEquals(80, ((ScaleBarShape) shapes[3]).getBarLength());
    }

    @Test
    public void undoRedoOrder() {
        CommandHistory history = new CommandHistory();
        List<Shape> list = new ArrayList<>();
        Shape a = new ScaleBarShape(new PointF(0, 0), 1), b = new ScaleBarShape(new PointF(0, 0), 1), c = new ScaleBarShape(new PointF(0, 0), 1);
        history.execute(new AddShapeCommand(a, list));
        history.execute(new AddShapeCommand(b, list));
        history.undo();
        history.undo();
        assertEquals(0, list.size());
        assertFalse(history.canUndo());
        history.redo();
        assertEquals(List.of(a), list);
        history.redo();
        assertEquals(List.of(a, b), list);
        assertFalse(history.canRedo());
        // A new change after an undo drops what could have been redone.
        history.undo();
        history.execute(new AddShapeCommand(c, list));
        assertFalse(history.canRedo());
        history.redo();
        assertEquals(List.of(a, c), list);
    }
}
