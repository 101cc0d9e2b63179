/*
 * Drives MainActivity's camera list end to end under Robolectric. USB devices are attached,
 * granted and removed through the shadow UsbManager and broadcasts, and network cameras come from
 * TpLib.AddIp. The add-camera keypad, the per-camera settings dialog, the QR scanner and
 * pull-to-refresh are worked through real views and synthetic touch events. Each test calls start,
 * which builds the activity through Host and keeps its controller for tearDown. After actions, the
 * helpers pump the main looper with settle or wait with until, because list changes and thumbnails
 * appear only after later looper turns.
 */
package com.melmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bms.bmspix.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melmelor.activity.ScanActivity;
import com.melmelor.camlist.CameraItem;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.PageType;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Camera list and camera setup: list, add by IP, settings dialog, QR Wi-Fi setup, USB camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class CameraSetupTest {
    /**
     * Set by start and torn down in tearDown; it stays null in a test that never calls start,
     * which tearDown checks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity act;

    private void start() {
        controller = Host.start();
        act = controller.get();
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying runs the activity's teardown callbacks in the order the
        // system would, before the next test builds a new activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    // ---- jobs ----

    @Test
    public void cameraList() {
        // The device is built up front but registered with the UsbManager only after start, so the
        // first list holds just the demo tile.
        UsbDevice dev = usbDevice(0x0001);
        start();
        // With no camera known, the grid shows a single demo item.
        assertEquals(Arrays.asList("CameraDemo"), names());
        // true registers the device with permission already granted. The attach broadcast then
        // makes the list replace the demo tile with this device, named from its vendor and product
        // ids in hex.
        usbManager().addOrUpdateUsbDevice(dev, true);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev);
        assertEquals(Arrays.asList("USB Camera 1209:0001"), names());
        TpLib.getInstance().AddIp(0x7F000105L, 32);               // a camera shows up on the network
        until(() -> names().contains("Camera 127.0.1.5"));          // through 1411
        // Waits for the new tile's preview thumbnail as well as its name.
        until(() -> item(names().indexOf("Camera 127.0.1.5")).getThumbnail() != null);  // 1412
        // Detaching removes the USB tile, while the network camera stays.
        usbManager().removeUsbDevice(dev);
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, dev);
        assertEquals(Arrays.asList("Camera 127.0.1.5"), names());
        usbManager().addOrUpdateUsbDevice(dev, true);              // no broadcast: seen on a pull
        // The thumbnail is captured before the pull, so a fresh frame can be told apart from it
        // afterwards.
        Bitmap old = item(0).getThumbnail();
        pull();
        // After the pull, the network camera stays first and the USB camera follows it.
        assertEquals(Arrays.asList("Camera 127.0.1.5", "USB Camera 1209:0001"), names());
        until(() -> item(0).getThumbnail() != null && item(0).getThumbnail() != old);  // not left paused
        usbManager().removeUsbDevice(dev);                         // seen when Wi-Fi connects
        // A connected Wi-Fi NetworkInfo sent with NETWORK_STATE_CHANGED_ACTION makes the list
        // rebuild, which drops the USB device that was removed without a detach broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        act.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        settle();
        assertEquals(Arrays.asList("Camera 127.0.1.5"), names());
    }

    @Test
    public void addCameraByIp() {
        start();
        PopupWindow popup = openAddPopup();
        // The keypad enters the address one key at a time, as a user would.
        type(popup, "127.1.1.10");
        click(popup.getContentView().findViewById(R.id.Title_RightBtn));
        // The popup closes once the address is taken, and the new camera then replaces the demo
        // item as the grid's only tile.
        until(() -> !popup.isShowing());
        until(() -> names().equals(Arrays.asList("Camera 127.1.1.10")));
    }

    @Test
    public void settingsDialog() {
        UsbDevice dev = usbDevice(0x0001);
        usbManager().addOrUpdateUsbDevice(dev, true);
        // The property supplies two network names, which the Wi-Fi list later shows together with
        // its footer row.
        System.setProperty("camera.stub.wifi", "LabNet,Other");
        start();
        TpLib lib = TpLib.getInstance();
        lib.AddIp(0x7F000106L, 32);
        lib.AddIp(0x7F000107L, 32);
        // Two network cameras, plus the USB device granted before start, make three tiles.
        until(() -> names().size() == 3);
        // New cameras follow the USB one: Camera 127.0.1.6 is at grid position 1, library index 0.
        assertEquals(Arrays.asList("USB Camera 1209:0001", "Camera 127.0.1.6", "Camera 127.0.1.7"), names());
        View dialog = openSettings(1);
        click(dialog.findViewById(R.id.bt_switch));                // camera tab: the switch
        // Title_RightBtn confirms the dialog; reopening it afterwards shows whether the switch
        // state was kept.
        click(dialog.findViewById(R.id.Title_RightBtn));
        dialog = openSettings(1);
        // The switch state is stored in the default preferences under the camera's IP key.
        assertTrue(((CheckBox) dialog.findViewById(R.id.bt_switch)).isChecked());
        assertTrue(MyApp.dataCache.getDefaultPreferences().getBoolean("IP-127.0.1.6", false));
        click(dialog.findViewById(R.id.bt_set_wifi));              // Wi-Fi tab
        ListView list = dialog.findViewById(R.id.list_wifi);
        until(() -> list.getAdapter().getCount() == 3);            // two networks and the footer
        assertEquals("LabNet", list.getAdapter().getItem(0));
        // Tapping LabNet opens the password page for that network.
        shadowOf(list).performItemClick(0);
        View ok = dialog.findViewById(R.id.Title_RightBtn);
        View page = dialog.findViewById(R.id.page_enterpassword);
        ((EditText) page.findViewById(R.id.input_password)).setText("secret123");
        // OK turns on once the password is long enough: secret123 has nine characters, and the
        // rule test requires at least eight.
        until(ok::isEnabled);
        click(dialog.findViewById(R.id.bar_connect));              // join the phone to it too
        click(ok);
        // Joining the phone registers one network callback. Firing onAvailable stands in for the
        // system finding the network, after which the process is bound to it.
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());
        Network net = ShadowNetwork.newInstance(7);
        shadowOf(connectivity()).getNetworkCallbacks().iterator().next().onAvailable(net);
        assertEquals(net, connectivity().getBoundNetworkForProcess());
        // The tapped camera got station mode, the other did not.
        assertTrue(lib.OpenCamera(item(1)));
        assertEquals(1, lib.GetValue(23));
        assertTrue(lib.OpenCamera(item(2)));
        assertEquals(0, lib.GetValue(23));
        // The library camera is released before the dialog is opened again.
        lib.ReleaseCamera();
        dialog = openSettings(1);                                   // closed by the back key
        // A full down-and-up pair of the back key reaches the dialog's key handling.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(dialog.isAttachedToWindow());
        assertEquals(null, ReflectionHelpers.<Object>getField(lib, "wifiListHandler"));  // its Wi-Fi page let go
        // A changed thumbnail shows that the list's previews resumed after the dialog closed.
        Bitmap old = item(1).getThumbnail();
        until(() -> item(1).getThumbnail() != old);                // the list's previews run again
        openSettings(1);
        controller.recreate();                                     // e.g. after a font size change
        act = controller.get();
        settle();
        // After recreate, the fragment manager restores the dialog fragment under the same tag,
        // and its dialog is showing again.
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("CamSettingDialogFragment");
        assertTrue(f.getDialog().isShowing());
    }

    /**
     * LastCamera replaces the Camera shadow for this test alone, so the camera the scanner asks
     * for frames is recorded.
     */
    @Test
    @Config(shadows = LastCamera.class)
    public void qrWifiSetup() throws Exception {
        start();
        click(act.findViewById(R.id.btn_qr));
        // The QR button starts the scanner for a result. Its intent is reused to build
        // ScanActivity and later to hand the result back.
        Intent scanIntent = shadowOf(act).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // The fake holder reports a non-empty 800 by 400 frame in place of the shadow holder's
        // own.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {   // the system's surface
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 800, 400); }
        };
        SurfaceView view = scan.findViewById(R.id.scan_view);
        // Calling surfaceCreated on the view's registered callbacks stands in for the system
        // creating the surface.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceDestroyed(holder);                           // away from the app and back
            cb.surfaceCreated(holder);
        }
        // The frame goes to the last camera that asked for a one-shot preview, so it reaches the
        // camera opened after the surface came back.
        LastCamera.last.invokePreviewCallback(qrFrame("WIFI:S:LabNet;T:WPA;P:secret123;;"));
        until(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent data = shadowOf(scan).getResultIntent();
        assertEquals("LabNet", data.getStringExtra("SSID"));
        // Returning the scanner's result to MainActivity under the same intent delivers it to the
        // activity's result handling.
        shadowOf(act).receiveResult(scanIntent, Activity.RESULT_OK, data);
        Host.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation dialog names the scanned network.
        assertTrue(((TextView) ask.findViewById(R.id.editNote_text)).getText().toString().contains("LabNet"));
        click(ask.findViewById(R.id.btn_ok));
        // Confirming registers one network callback, as joining from the settings dialog does.
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());
    }

    @Test
    public void usbCamera() {
        UsbDevice dev = usbDevice(0x8001);                         // a generic UVC camera
        // false registers the device without permission, so the first tap has to ask for it.
        usbManager().addOrUpdateUsbDevice(dev, false);
        start();
        // This device's tile carries its product name, Scope, unlike the product 0x0001 device,
        // which is named by its ids.
        assertEquals(Arrays.asList("Scope"), names());
        click(tile(0));                                            // no permission yet: asked for
        // Without permission, the tap stays on the camera list.
        assertEquals(PageType.PAGE_CAMLIST, MainActivity.currentPage);
        answer(dev, false);                                        // the user denies it twice
        click(tile(0));
        answer(dev, false);
        // Read after the second refusal, the latest dialog holds the deny message.
        Dialog alert = ShadowDialog.getLatestDialog();             // the deny alert
        assertEquals(act.getString(R.string.str_usb_permission_deny), ((TextView) alert.findViewById(R.id.editNote_text)).getText().toString());
        click(alert.findViewById(R.id.btn_ok));
        click(tile(0));
        // Permission is granted in the UsbManager before the answer arrives, so the device is
        // usable when the granted extra comes in.
        usbManager().addOrUpdateUsbDevice(dev, true);              // then allows it
        answer(dev, true);
        // A granted answer opens the viewer page and adds a CameraFragment.
        assertEquals(PageType.PAGE_TOUPVIEW, MainActivity.currentPage);
        assertNotNull(viewer());
        usbManager().removeUsbDevice(dev);                         // unplugged
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, dev);
        // Unplugging the open camera returns to the list, removes the viewer and brings back the
        // demo tile.
        assertEquals(PageType.PAGE_CAMLIST, MainActivity.currentPage);
        assertEquals(null, viewer());
        assertEquals(Arrays.asList("CameraDemo"), names());
    }

    // ---- rules ----

    @Test
    public void addressFormsAcceptedAndRefused() {
        start();
        // Refused forms: empty, three parts, five parts, an octet of 256, a /16 prefix and two
        // slashes.
        for (String ip : new String[]{"", "127.0.2", "127.0.2.1.5", "127.0.2.256", "127.0.2.1/16", "127.0.2.1/2/4"}) {
            PopupWindow popup = openAddPopup();
            type(popup, ip);
            click(popup.getContentView().findViewById(R.id.Title_RightBtn));
            TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text);
            // The address is the assertion message, so a failure names the form that slipped
            // through.
            assertEquals(ip, act.getString(R.string.str_error_format), msg.getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Accepted forms: a plain address, and the /24 and /32 prefixes.
        for (String ip : new String[]{"127.0.2.1", "127.0.2.2/24", "127.0.2.3/32"}) {
            PopupWindow popup = openAddPopup();
            type(popup, ip);
            click(popup.getContentView().findViewById(R.id.Title_RightBtn));
            // Success is judged by the popup's progress bar becoming visible, not by any dialog.
            assertEquals(ip, View.VISIBLE, popup.getContentView().findViewById(R.id.ProgressBar).getVisibility());
        }
    }

    @Test
    public void listOrderAndDemoItem() {
        start();
        assertEquals(Arrays.asList("CameraDemo"), names());
        // The demo tile hides its settings button.
        assertEquals(View.GONE, tile(0).findViewById(R.id.btn_setsta).getVisibility());
        TpLib.getInstance().AddIp(0x7F000301L, 32);
        // The first network camera replaces the demo tile.
        until(() -> names().size() == 1 && !names().contains("CameraDemo"));
        UsbDevice dev = usbDevice(0x0002);
        // There is no attach broadcast here; the USB device appears when the second camera's
        // arrival rebuilds the list.
        usbManager().addOrUpdateUsbDevice(dev, true);
        TpLib.getInstance().AddIp(0x7F000302L, 32);
        until(() -> names().size() == 3);
        // Known library cameras, then USB cameras, then library cameras seen for the first time.
        assertEquals(Arrays.asList("Camera 127.0.3.1", "USB Camera 1209:0002", "Camera 127.0.3.2"), names());
        // After a pull, both library cameras come first and the USB camera last.
        pull();
        assertEquals(Arrays.asList("Camera 127.0.3.1", "Camera 127.0.3.2", "USB Camera 1209:0002"), names());
    }

    @Test
    public void okNeedsSsidAndEightCharacterPassword() {
        start();
        TpLib.getInstance().AddIp(0x7F000401L, 32);
        until(() -> names().size() == 1 && !names().contains("CameraDemo"));
        View dialog = openSettings(0);
        click(dialog.findViewById(R.id.bt_set_wifi));
        View ok = dialog.findViewById(R.id.Title_RightBtn);
        click(dialog.findViewById(R.id.footer_wifilist));           // enter a network by hand
        View page = dialog.findViewById(R.id.page_addwifi);
        EditText ssid = page.findViewById(R.id.input_ssid);
        EditText pwd = page.findViewById(R.id.input_password);
        // An eight-character password alone leaves OK disabled, because the SSID is empty.
        pwd.setText("12345678");
        // settle runs any posted updates before the button is read.
        settle();
        assertFalse("no SSID", ok.isEnabled());
        ssid.setText("LabNet");
        pwd.setText("1234567");
        settle();
        assertFalse("7 characters", ok.isEnabled());
        pwd.setText("12345678");
        // With both fields filled and eight characters, OK becomes enabled; until allows for an
        // update that is posted rather than immediate.
        until(ok::isEnabled);
    }

    // ---- helpers ----

    /** Records the camera the scanner asks for a frame, so the test can hand it one. */
    @Implements(Camera.class)
    public static class LastCamera extends ShadowCamera {
        /**
         * Static so the test can reach the shadow after the scanner opened the camera. It is
         * overwritten on each one-shot request, so it holds the latest.
         */
        static LastCamera last;
        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
            // The parent call stores the callback, so invokePreviewCallback can deliver a frame to
            // it.
            super.setOneShotPreviewCallback(cb);
            last = this;
        }
    }

    /** A 640x480 NV21 preview frame (the shadow camera's size) with the QR code in its centre. */
    private static byte[] qrFrame(String text) throws Exception {
        // NV21 holds a full-size luma plane followed by chroma for a quarter of the pixels, so
        // 640x480 takes 640*480*3/2 = 460800 bytes.
        int w = 640, h = 480, s = 160;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s, s);
        byte[] frame = new byte[w * h * 3 / 2];
        // 0xff makes every luma byte white. Dark QR modules are then written as 0, into the luma
        // plane alone.
        Arrays.fill(frame, (byte) 0xff);
        // The code is offset by (480-160)/2 = 160 rows and (640-160)/2 = 240 columns, so module
        // (0, 0) lands at byte 160*640 + 240 = 102640.
        for (int y = 0; y < s; y++)
            for (int x = 0; x < s; x++)
                if (qr.get(x, y)) frame[(y + (h - s) / 2) * w + x + (w - s) / 2] = 0;
        return frame;
    }

    private static UsbDevice usbDevice(int pid) {
        // Vendor 0x1209 with the given product id gives tile names such as USB Camera 1209:0001;
        // the product name Scope and the serial SN1 are fixed.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, pid, 0, 0, 0, "Maker", "Scope", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    // The serial reader stub answers SN1 to whichever package asks.
                    @Override public String getSerial(String pkg) { return "SN1"; }
                });
    }

    private static org.robolectric.shadows.ShadowUsbManager usbManager() {
        // The shadow of the application's UsbManager, where devices are added, removed and given
        // permission.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private ConnectivityManager connectivity() { return act.getSystemService(ConnectivityManager.class); }

    private CameraFragment viewer() {
        // Scans the activity's fragments for the first CameraFragment; null means the viewer is
        // not open.
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof CameraFragment) return (CameraFragment) f;
        return null;
    }

    /** The system's answer to a permission request: UsbMonitor's PendingIntent, sent with its fill-in extras. */
    private void answer(UsbDevice dev, boolean granted) {
        // Reads UsbMonitor's private permissionIntent, so the reply goes where the app receives
        // it.
        PendingIntent pi = ReflectionHelpers.getField(MyApp.usbMonitor, "permissionIntent");
        try {
            // send fills the device and the granted flag into the intent's extras, standing in for
            // the system's reply to the user's choice.
            pi.send(act, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    private void usbEvent(String action, UsbDevice dev) {
        // Sent on the activity's context, then settled, so the receivers' work has run before the
        // test looks.
        act.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev));
        settle();
    }

    private static void until(BooleanSupplier ok) {
        // A nine-second wall-clock deadline. The condition is checked before each settle, so a
        // condition that is already true returns at once.
        long end = System.currentTimeMillis() + 9000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }

    /** Runs queued main-thread work, frames included. */
    private static void settle() {
        Host.idle();
        // Advancing the looper clock by 50 ms after Host.idle also runs posts whose delay is up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void click(View v) {
        // performClick calls the listener even on a disabled view, so the assertion keeps the test
        // from pressing a button the user could not.
        assertTrue(v.isEnabled());
        v.performClick();
        settle();
    }

    private GridView grid() { return act.findViewById(R.id.grid_camlist); }

    /**
     * Reads adapter positions, so it also works for items scrolled out of view.
     */
    private CameraItem item(int i) { return (CameraItem) grid().getItemAtPosition(i); }

    private List<String> names() {
        List<String> r = new ArrayList<>();
        // Counts over the adapter, so tiles off screen are included.
        for (int i = 0; i < grid().getCount(); i++) r.add(item(i).getName());
        return r;
    }

    private View tile(int i) {
        settle();
        SystemClock.sleep(550);                                    // the grid takes one click per 500 ms
        // GridView keeps children for visible positions alone, so the position is shifted by the
        // first visible one; an off-screen tile gives null.
        return grid().getChildAt(i - grid().getFirstVisiblePosition());
    }

    private View openSettings(int i) {
        click(tile(i).findViewById(R.id.btn_setsta));
        // The settings dialog is a DialogFragment found by its tag. Its decor view lets
        // findViewById reach the views of all its tabs.
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("CamSettingDialogFragment");
        return f.getDialog().getWindow().getDecorView();
    }

    private PopupWindow openAddPopup() {
        click(act.findViewById(R.id.btn_add));
        // The add button's popup is the application's most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types on the popup's keypad: digits, "." (one DOT) and "/" (a second DOT). */
    private static void type(PopupWindow popup, String text) {
        View kb = popup.getContentView().findViewById(R.id.keyboard);
        for (char c : text.toCharArray()) {
            if (c == '/') press(kb, 9);                           // "." then "/" in its place
            // Keys sit in a 3-by-4 grid: digits 1 to 9 at 0 to 8, the dot at 9 and 0 at 10. For
            // '5', c - '1' gives 4, column 1 of row 1; for '0', key 10 gives column 1 of row 3.
            press(kb, c == '.' || c == '/' ? 9 : c == '0' ? 10 : c - '1');
        }
    }

    private static void press(View kb, int key) {
        // Aims at the centre of the key's cell. On a 300 by 400 keypad, key 10 lands at x =
        // 1.5*100 = 150 and y = 3.5*100 = 350.
        float x = (key % 3 + 0.5f) * kb.getWidth() / 3, y = (key / 3 + 0.5f) * kb.getHeight() / 4;
        // A down and an up at the same point make one press.
        kb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        kb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A pull on the list: a drag down on the refresh layout, starting on the first tile. */
    private void pull() {
        View layout = act.findViewById(R.id.lyt_refresh);
        int[] at = new int[2], tileAt = new int[2];
        layout.getLocationInWindow(at);
        grid().getChildAt(0).getLocationInWindow(tileAt);
        // Coordinates are relative to the refresh layout: 20 px inside the first tile's left edge,
        // starting 10 px below its top.
        float x = tileAt[0] - at[0] + 20, top = tileAt[1] - at[1];
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, top + 10, 0));
        // The moves go to y 30, 200 and 390 in layout coordinates. Each value doubles as the event
        // time, so the drag runs far past its start.
        for (int y : new int[]{30, 200, 390})
            layout.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, x, 390, 0));
        settle();
        // Robolectric runs the spinner's animation but never calls View.onAnimationEnd, which the
        // layout waits for before it reports the refresh.
        ReflectionHelpers.callInstanceMethod(((android.view.ViewGroup) layout).getChildAt(1), "onAnimationEnd");
        settle();
    }
}
