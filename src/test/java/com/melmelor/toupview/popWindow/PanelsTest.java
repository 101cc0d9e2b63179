/*
 * Drives the viewer's parameter panels through the user interface and checks what reaches the
 * camera library. start sets a per-test system property, plugs USB devices into Robolectric's
 * shadow USB manager, starts the activity through Host and opens the first camera; each test then
 * taps panel buttons and slider plus/minus buttons, and reads the results back from the TpLib
 * singleton by parameter index or from the slider's value text. The static lastPid grows across
 * tests, so every test works with fresh pids. tearDown clears the property and destroys the
 * activity. The ROI box is read by reflection from the graphic layer.
 */
package com.melmelor.toupview.popWindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.Host;
import com.melmelor.MainActivity;
import com.melmelor.camlist.CameraItem;
import com.melmelor.shape.Shape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


/** The parameter panels of the viewer, run as a user does on the stand-in USB camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PanelsTest {
    /**
     * Panel buttons of the tool bar: a tap shows the panel, and a second tap on the same button
     * hides it again, which also removes the ROI box (see roiWhiteBalanceModesAndBox).
     */
    static final int WB = R.id.panelPickerView_wb, EXP = R.id.panelPickerView_exp, COLOR = R.id.panelPickerView_color,
            MISC = R.id.panelPickerView_misc, LIGHT = R.id.panelPickerView_power, FLIP = R.id.panelPickerView_flip;
    /**
     * The same singleton the app uses, so GetValue sees what the panels wrote, and ParamCallBack
     * feeds in values as if the device had reported them.
     */
    final TpLib lib = TpLib.getInstance();
    /** The stand-in keeps a USB camera's values while its ids stay the same: each test takes new pids. */
    static int lastPid;
    /**
     * Set in start from lastPid before the cameras are plugged in: with lastPid 5 and two cameras,
     * firstPid is 6 and the pids are 6 and 7.
     */
    int firstPid;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void tearDown() {
        System.clearProperty("camera.stub.panelType");
        // controller stays null when start failed before Host.start returned, so there is nothing
        // to shut down.
        if (controller != null) controller.pause().stop().destroy();
    }

    static UsbDevice device(int pid) {
        // The description depends only on pid, so swap can rebuild an equal device both for the
        // removal and for the broadcast extra.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + pid, 0x1209, pid, 0, 0, 0,
                "m", "p", "1", new UsbConfiguration[0], "s", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
    }

    static org.robolectric.shadows.ShadowUsbManager usb() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** Plugs in new USB cameras of the SDK's own kind, starts the app and opens the first. */
    void start(int panelType, int cameras) {
        firstPid = lastPid + 1;
        // Set before the app starts, so the property is already in place when the camera is
        // opened.
        System.setProperty("camera.stub.panelType", String.valueOf(panelType));
        for (int i = 0; i < cameras; i++) usb().addOrUpdateUsbDevice(device(++lastPid), true);
        controller = Host.start();
        activity = controller.get();
        open(firstPid);
    }

    /** Unplugs one USB camera and plugs in another, as the system announces it. */
    void swap(int outPid, int inPid) {
        usb().removeUsbDevice(device(outPid));
        // Each broadcast follows its manager update, so anything that queries the manager on
        // receipt sees the new device list.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device(outPid)));
        usb().addOrUpdateUsbDevice(device(inPid), true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(inPid)));
        Host.idle();
    }

    /** Taps the tile of USB camera pid and waits until the viewer has loaded its parameters. */
    void open(int pid) {
        // The pid as four lowercase hex digits after a colon: pid 10 gives ":000a", matched
        // against the end of each tile's name.
        String tag = String.format(":%04x", pid);
        GridView grid = activity.findViewById(R.id.grid_camlist);
        SystemClock.sleep(550);                                    // the grid takes one click per 500 ms
        // Every matching tile is clicked; if none matches, nothing is clicked and the wait below
        // runs until Host.until gives up.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((CameraItem) grid.getAdapter().getItem(i)).getName().endsWith(tag))
                grid.getChildAt(i).performClick();
        Host.idle();
        // Done only when CameraFragment's static cameraItem is this camera, the progress bar is
        // hidden and the library reports itself alive.
        Host.until(() -> {
            CameraItem viewed = ReflectionHelpers.getStaticField(CameraFragment.class, "cameraItem");
            return viewed != null && viewed.getName().endsWith(tag)
                    && !activity.findViewById(R.id.process_bar).isShown() && lib.IsAlive();
        });
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Taps the plus (or minus) button of a panel slider n times. */
    void step(int slider, boolean plus, int n) {
        for (int i = 0; i < n; i++) {
            // The plus and minus buttons are looked up inside the slider container, so the same
            // ids serve every slider.
            activity.findViewById(slider).findViewById(plus ? R.id.seekbar_plus : R.id.seekbar_minus).performClick();
            Host.idle();
        }
    }

    String shown(int slider) {
        return ((TextView) activity.findViewById(slider).findViewById(R.id.seekbar_value)).getText().toString();
    }

    void confirm(boolean ok) {
        // Takes the most recent dialog, so the tap just before must have opened the confirmation.
        ShadowDialog.getLatestDialog().findViewById(ok ? R.id.btn_ok : R.id.btn_cancel).performClick();
        Host.idle();
    }

    Shape roiBox() {
        // tempGraphic is null while no ROI box is shown.
        return ReflectionHelpers.getField(activity.findViewById(R.id.videographicview), "tempGraphic");
    }

    @Test
    public void whiteBalanceTemperatureAndTint() {
        start(0, 1);
        tap(WB);
        step(R.id.sb_wbtemp, true, 2);
        step(R.id.sb_wbtint, false, 1);
        // Step 1 from 6503 and 1000: two plus steps give 6505, one minus step 999.
        assertEquals(6505, lib.GetValue(9));
        assertEquals(999, lib.GetValue(10));
        assertEquals("6505", shown(R.id.sb_wbtemp));
        tap(R.id.auto_wb);
        assertEquals(1, lib.GetValue(17));
    }

    @Test
    public void roiWhiteBalanceModesAndBox() {
        start(7, 1);
        tap(WB);
        // Three plus steps from 0 give 3.
        step(R.id.sb_wbr, true, 3);
        assertEquals(3, lib.GetValue(2));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_roiwb).getVisibility());
        tap(R.id.btn_autowb);
        assertEquals(1, lib.GetValue(17));
        assertFalse(activity.findViewById(R.id.sb_wbr).isEnabled());
        tap(R.id.btn_roiwb);
        assertEquals(2, lib.GetValue(17));
        assertNotNull(roiBox());
        tap(WB);
        assertNull(roiBox());
    }

    @Test
    public void compactWhiteBalanceWithoutRoiStaysOffRoi() {
        start(2, 1);
        tap(WB);
        // Reports 2 for parameter 17, the same value the ROI button writes in
        // roiWhiteBalanceModesAndBox.
        lib.ParamCallBack(17, 2);                                  // the camera reports ROI mode
        Host.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_autowb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_onepush_wb).getVisibility());
    }

    @Test
    public void rgbWhiteBalance() {
        start(3, 1);
        tap(WB);
        step(R.id.sb_wbg, true, 2);
        step(R.id.sb_wbb, false, 1);
        assertEquals(2, lib.GetValue(3));
        assertEquals(-1, lib.GetValue(4));
        tap(R.id.push_rgbwb);
        assertEquals(1, lib.GetValue(17));
    }

    @Test
    public void autoWhiteBalance() {
        start(4, 1);
        tap(WB);
        step(R.id.awb_temp_seekbar, true, 1);
        assertEquals(6504, lib.GetValue(9));
        tap(R.id.auto_awb);
        assertEquals(1, lib.GetValue(17));
        assertFalse(activity.findViewById(R.id.awb_temp_seekbar).isEnabled());
    }

    @Test
    public void exposureFollowsAutoExposureOnThePanel() {
        start(0x20, 1);
        tap(EXP);
        step(R.id.sb_exptime, true, 1);
        step(R.id.sb_gain, true, 1);
        // The panel shows this value divided by 1000 with one decimal: 33100 reads "33.1 ms", the
        // format the wait below compares.
        assertEquals(33100, lib.GetValue(6));
        assertEquals(101, lib.GetValue(7));
        assertNull(roiBox());
        tap(R.id.auto_exp);
        assertEquals(1, lib.GetValue(16));
        assertNotNull(roiBox());
        // The device moves the exposure time by itself (ParamCallBack) and the panel shows it.
        Host.until(() -> lib.GetValue(6) != 33100 && shown(R.id.sb_exptime).equals(String.format("%.1f ms", lib.GetValue(6) / 1000f)));
        tap(EXP);
        assertNull(roiBox());
    }

    @Test
    public void largeLowLightExposure() {
        start(0x30, 1);
        tap(EXP);
        step(R.id.sb_llexgain, true, 2);
        // Two plus steps from 100 give 102.
        assertEquals(102, lib.GetValue(7));
        tap(R.id.auto_llex);
        assertEquals(1, lib.GetValue(16));
        assertTrue(activity.findViewById(R.id.conpensation_llex).isEnabled());
        tap(R.id.conpensation_llex);
        assertEquals(1, lib.GetValue(0));
    }

    @Test
    public void colour() {
        start(0, 1);
        tap(COLOR);
        step(R.id.sb_hue, true, 1);
        step(R.id.sb_saturation, false, 1);
        step(R.id.sb_contrast, true, 1);
        step(R.id.sb_brightness, true, 1);
        step(R.id.sb_gamma, true, 1);
        assertArrayEquals(new int[]{1, 1, 127, 1, 101},
                new int[]{lib.GetValue(11), lib.GetValue(12), lib.GetValue(13), lib.GetValue(14), lib.GetValue(15)});
        // Gamma 101 is shown divided by 100.
        assertEquals("1.01", shown(R.id.sb_gamma));
    }

    @Test
    public void misc() {
        start(0, 1);
        tap(MISC);
        step(R.id.sb_sharpness, true, 2);
        step(R.id.sb_denoise, true, 1);
        assertEquals(2, lib.GetValue(1));
        assertEquals(1, lib.GetValue(5));
    }

    @Test
    public void lightSource() {
        start(0, 1);
        tap(LIGHT);
        assertTrue(activity.findViewById(R.id.check_ac60).isShown());
        tap(R.id.btn_DC);
        assertEquals(2, lib.GetValue(18));
        assertTrue(activity.findViewById(R.id.check_dc).isShown());
        assertFalse(activity.findViewById(R.id.check_ac60).isShown());
    }

    @Test
    public void flipSetsIdsAndMirrorsTheRoiBox() {
        start(0x26, 1);
        tap(WB);
        PointF before = new PointF(roiBox().getHandles().get(0).getCenter().x, 0);
        GraphicLayer layer = activity.findViewById(R.id.videographicview);
        tap(FLIP);
        tap(R.id.linear_horizontal);
        assertEquals(1, lib.GetValue(20));
        tap(R.id.linear_vertical);
        assertEquals(1, lib.GetValue(19));
        tap(WB);
        // Mirrored across the layer bounds: with bounds 0 to 800, a handle at x 100 comes back at
        // 700.
        assertEquals(layer.getBoundLeft() + layer.getBoundRight() - before.x, roiBox().getHandles().get(0).getCenter().x, 0.01);
        // Shown again, the panel still takes the flips the device reports.
        tap(FLIP);
        lib.ParamCallBack(20, 0);
        Host.idle();
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_horizontal)).isChecked());
    }

    @Test
    public void slidersTakeTheDeviceRangeAndClamp() {
        start(0, 1);
        tap(COLOR);
        SeekBar bar = activity.findViewById(R.id.sb_brightness).findViewById(R.id.seekbar_bar);
        // A device range of -64 to 64 maps onto progress 0 to 128; at the top of the bar a further
        // plus step stays at 64.
        assertEquals(128, bar.getMax());
        bar.setProgress(bar.getMax());
        Host.idle();
        step(R.id.sb_brightness, true, 1);
        assertEquals(64, lib.GetValue(14));
        assertEquals("64", shown(R.id.sb_brightness));
        // A value the device reports outside the range shows clamped.
        lib.ParamCallBack(14, -500);
        Host.idle();
        assertEquals("-64", shown(R.id.sb_brightness));
    }

    @Test
    public void resetRestoresTheDefaultsOnlyWhenConfirmed() {
        start(3, 1);
        tap(WB);
        step(R.id.sb_wbr, true, 2);
        step(R.id.sb_wbb, false, 3);
        tap(R.id.default_rgbwb);
        // Cancel leaves the values as they were: red stays 2.
        confirm(false);
        assertEquals(2, lib.GetValue(2));
        tap(R.id.default_rgbwb);
        confirm(true);
        // Confirmed, both sliders go back to 0 on the device and on screen.
        assertArrayEquals(new int[]{0, 0}, new int[]{lib.GetValue(2), lib.GetValue(4)});
        assertEquals("0", shown(R.id.sb_wbr));
        assertEquals("0", shown(R.id.sb_wbb));
    }

    @Test
    public void savedValuesReturnWhenTheCameraOpensAgain() {
        start(6, 1);
        tap(WB);
        step(R.id.sb_wbtemp, true, 3);
        PointF c = roiBox().getHandles().get(1).getCenter();
        // Moves ROI handle 1 by 40 pixels left and 30 up; the new position must come back when
        // this camera is opened again.
        drag(activity.findViewById(R.id.videographicview), c.x, c.y, c.x - 40, c.y - 30);
        PointF moved = roiBox().getHandles().get(1).getCenter();
        tap(R.id.btn_camlist);
        swap(firstPid, ++lastPid);                                 // another camera of the same vendor
        open(lastPid);
        // The second camera starts from 6503, not the first camera's 6506.
        assertEquals(6503, lib.GetValue(9));
        tap(R.id.btn_camlist);
        swap(lastPid, firstPid);
        open(firstPid);
        // Back on the first camera, its three steps (6503 to 6506) are restored.
        assertEquals(6506, lib.GetValue(9));
        tap(WB);
        assertEquals("6506", shown(R.id.sb_wbtemp));
        // Exact PointF equality: the restored handle must sit at precisely the dragged position.
        assertEquals(moved, roiBox().getHandles().get(1).getCenter());
    }

    /** Drags a finger across a view in five moves. */
    void drag(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        // Action codes 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP; event times run 20
        // ms apart, and the release comes at 200 ms.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, 2, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, 1, x1, y1, 0));
        Host.idle();
    }
}
