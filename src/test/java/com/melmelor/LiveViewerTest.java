package com.melmelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bms.bmspix.R;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.file.ExifAnnotationIo;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.ImageRenderer;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.TpView;
import com.melmelor.toupview.popWindow.BasePanelFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The live viewer: a camera added by IP opens from its tile, streams, snaps, records and zooms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LiveViewerTest {
    /**
     * Preference key holding the camera's size index. Opening at 1280x720 stores 1, and a stored 2
     * opens at 640x480; these are the second and third rows of the resolution list.
     */
    private static final String KEY = "Cam_Camera 127.0.1.5__IP-127.0.1.5";
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TpView view;

    /**
     * Waits until the latest toast reads exactly text, pumping the looper meanwhile.
     */
    private static void toast(String text) { Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Moves the main looper's clock on by ms, running posts that come due, such as gesture
     * timeouts.
     */
    private static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Pictures and videos land in DCIM/BmsPix on external storage.
     */
    private static File album(String name) { return new File(Environment.getExternalStorageDirectory(), "DCIM/BmsPix/" + name); }

    /**
     * Mode 0 is MODE_PRIVATE; Config_Info holds the saved prefix, the image index and the size
     * key.
     */
    private static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("Config_Info", 0); }

    /** Adds a simulated camera as the add-camera popup does, then taps its tile and waits for the first frame. */
    private void openCamera(String firstSize) {
        // Starts the activity unless the test already did, as snapshotTakesNextFreeIndex does so
        // it can seed the album first.
        if (activity == null) start();
        assertTrue(MainActivity.tpLib.AddIp(0x7F000105L, 32));
        GridView grid = activity.findViewById(R.id.grid_camlist);
        // Waits until the single tile is enabled before tapping it.
        Host.until(() -> grid.getChildCount() == 1 && ((CameraItem) grid.getItemAtPosition(0)).isEnabled());
        grid.getChildAt(0).performClick();
        toast(firstSize);
        // glViewContainer is static, and its first child is the TpView for this camera.
        view = (TpView) CameraFragment.glViewContainer.getChildAt(0);
    }

    private void start() {
        controller = Host.start();
        activity = controller.get();
    }

    /** The user leaves the app: the viewer releases the camera and the library shuts down. */
    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
        // photoPrefix is static and outlives the activity. savedPrefixSizeAndIndexAreRestored
        // switches it to SMP, so it goes back to IMG for the next test.
        BasePanelFragment.photoPrefix = "IMG";
    }

    /**
     * Sent to the activity, so the whole view hierarchy, TpView included, gets the event.
     */
    private void touch(long down, int action, float... xy) { activity.dispatchTouchEvent(Host.motion(down, action, xy)); }

    private void tap() {
        long down = SystemClock.uptimeMillis();
        // The centre of the 800 by 400 screen.
        touch(down, MotionEvent.ACTION_DOWN, 400, 200);
        touch(down, MotionEvent.ACTION_UP, 400, 200);
    }

    /** Two fingers around (400, 200), half their distance apart: first at down, then each move (the first move starts the scale). */
    private void pinch(float... h) {
        long down = SystemClock.uptimeMillis();
        // pinch(150, 170, 300) puts the fingers 300 px apart, then 340 px at the first move and
        // 600 px at the last. Scaling counts from the first move, so it grows by 600/340, about
        // 1.76.
        touch(down, MotionEvent.ACTION_DOWN, 400 - h[0], 200);
        // Pointer index 1 is packed into the action's index bits, so the down is reported for the
        // second finger.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 - h[0], 200, 400 + h[0], 200);
        for (int i = 1; i < h.length; i++) touch(down, MotionEvent.ACTION_MOVE, 400 - h[i], 200, 400 + h[i], 200);
        float l = h[h.length - 1];
        // The second finger lifts first; the first finger then ends the gesture with a
        // single-pointer up.
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 - l, 200, 400 + l, 200);
        touch(down, MotionEvent.ACTION_UP, 400 - l, 200);
    }

    /**
     * Reads the view's private renderer by reflection.
     */
    private ImageRenderer renderer() { return ReflectionHelpers.getField(view, "renderer"); }

    /**
     * haveData is private; true means the library holds a frame that has not been drawn yet.
     */
    private static boolean frameWaiting() { return ReflectionHelpers.callInstanceMethod(TpLib.getInstance(), "haveData"); }

    @Test
    public void liveView() {
        openCamera("1280x720");
        assertTrue(MainActivity.tpLib.IsAlive());
        // The GL thread never draws here: run the renderer's callbacks as it would.
        ImageRenderer renderer = renderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 400);
        Host.until(LiveViewerTest::frameWaiting);
        // Each onDrawFrame call may take the waiting frame; the loop ends once none is left.
        Host.until(() -> { renderer.onDrawFrame(null); return !frameWaiting(); });
        assertEquals(1280, view.getCurrentVideoSize().x);
    }

    @Test
    public void cameraFailureShowsDialogAndGoesBackToList() {
        openCamera("1280x720");
        MainActivity.tpLib.ErrorCallBack(1); // as the library reports a fatal camera error
        Host.idle();
        // Confirming the error dialog returns to the list: the camera list tab is active, the
        // viewer tab is disabled and the library is no longer alive.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.idle();
        assertTrue(activity.findViewById(R.id.btn_camlist).isActivated());
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
        assertFalse(MainActivity.tpLib.IsAlive());
    }

    @Test
    public void cameraGoneFromLibraryListShowsDialog() {
        openCamera("1280x720");
        MainActivity.tpLib.Fini();                                  // the library's list loses the camera
        MainActivity.tpLib.Init();
        assertTrue(MainActivity.tpLib.AddIp(0x7F000106L, 32));      // another camera: the list is checked again
        // The check happens later, so the dialog is waited for.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Could not connect to the camera.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Host.idle();
        assertTrue(activity.findViewById(R.id.btn_camlist).isActivated());
    }

    @Test
    public void demoItemShowsDemoPicture() {
        start();
        GridView grid = activity.findViewById(R.id.grid_camlist);
        // With no camera added, the single tile is the demo item.
        Host.until(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Host.idle();
        view = (TpView) CameraFragment.glViewContainer.getChildAt(0);
        // Only surface creation is run; after it, the view reports the demo bitmap's size as its
        // video size.
        renderer().onSurfaceCreated(null, null);
        assertEquals(CameraListFragment.demoBitmap.getWidth(), view.getCurrentVideoSize().x);
        assertEquals(CameraListFragment.demoBitmap.getHeight(), view.getCurrentVideoSize().y);
        activity.findViewById(R.id.btn_capture).performClick();
        toast("Picture saved.");
        // The first snapshot is numbered 0000, and IsPrivatePicture accepts it.
        assertTrue(MainActivity.tpLib.IsPrivatePicture(album("IMG_0000.JPG").getPath()));
    }

    @Test
    public void snapshotGoesToAlbum() {
        openCamera("1280x720");
        activity.findViewById(R.id.btn_capture).performClick();
        toast("Picture saved.");
        File pic = album("IMG_0000.JPG");
        // The saved picture keeps the stream's 1280 width, and the capture button is enabled again
        // afterwards.
        assertEquals(1280, BitmapFactory.decodeFile(pic.getPath()).getWidth());
        assertTrue(MainActivity.tpLib.IsPrivatePicture(pic.getPath()));
        assertTrue(activity.findViewById(R.id.btn_capture).isEnabled());
    }

    @Test
    public void recordingGoesToAlbum() throws Exception {
        openCamera("1280x720");
        View capture = activity.findViewById(R.id.btn_capture), record = activity.findViewById(R.id.btn_record);
        long down = SystemClock.uptimeMillis();
        // A swipe on the capture button from y 40 up to y 5 brings out the record button.
        capture.dispatchTouchEvent(Host.motion(down, MotionEvent.ACTION_DOWN, 10, 40));
        capture.dispatchTouchEvent(Host.motion(down, MotionEvent.ACTION_UP, 10, 5));
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        TextView clock = activity.findViewById(R.id.text_mode);
        // The recording clock appears once recording is under way.
        Host.until(() -> clock.getVisibility() == View.VISIBLE);
        // A second of real time gives the recorder frames to write.
        Thread.sleep(1000);
        record.performClick();
        toast("Video saved.");
        assertEquals(View.INVISIBLE, clock.getVisibility());
        // Exactly one VIDEO_*.MP4 file of more than 1000 bytes shows that the recording was
        // finished and saved.
        File[] videos = album("").listFiles((d, n) -> n.startsWith("VIDEO_") && n.endsWith(".MP4"));
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 1000);
    }

    @Test
    public void resolutionPopup() {
        openCamera("1280x720");
        // Waits for a measured frame rate and lets 400 ms pass, so the popup has a value to show.
        Host.until(() -> MainActivity.tpLib.GetFps() > 0);
        later(400);
        // A long click on the viewer tab opens the resolution popup.
        activity.findViewById(R.id.btn_mainview).performLongClick();
        Host.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.list);
        // Three rows, with the current 1280x720 at index 1 marked activated.
        assertEquals(3, list.getChildCount());
        assertEquals("1280x720", ((TextView) list.getChildAt(1).findViewById(R.id.content)).getText().toString());
        assertTrue(list.getChildAt(1).findViewById(R.id.content).isActivated());
        String fps = ((TextView) popup.getContentView().findViewById(R.id.tv_info)).getText().toString();
        // The rate shows as FPS: with one decimal place and must not be zero.
        assertTrue(fps, fps.matches("FPS:\\d+\\.\\d") && !fps.equals("FPS:0.0"));
        // Choosing row 2 switches to 640x480, announced by a toast, and closes the popup.
        list.getChildAt(2).findViewById(R.id.content).performClick();
        toast("640x480");
        assertFalse(popup.isShowing());
    }

    @Test
    public void gestures() {
        openCamera("1280x720");
        // By the factor traced at pinch, about 1.76.
        pinch(150, 170, 300);
        assertTrue(view.getScale() > 1.5f);
        long down = SystemClock.uptimeMillis();
        // A drag from x 400 to x 500 at the higher zoom pans the image right.
        touch(down, MotionEvent.ACTION_DOWN, 400, 200);
        touch(down, MotionEvent.ACTION_MOVE, 420, 200);
        touch(down, MotionEvent.ACTION_MOVE, 500, 200);
        touch(down, MotionEvent.ACTION_UP, 500, 200);
        assertTrue(view.getTranslation().x > 0);
        tap(); // double tap resets
        // A second tap 50 ms later completes the double tap.
        later(50);
        tap();
        assertEquals(1f, view.getScale(), 0);
        assertEquals(0f, view.getTranslation().x, 0);
        // Waiting 500 ms keeps the long press below from being read as part of a tap sequence.
        later(500);
        // long press: magnifier
        down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 400, 200);
        // Holding 600 ms without moving passes the long-press delay.
        later(600);
        assertTrue(CameraFragment.magnifierShown);
        android.graphics.PointF press = ReflectionHelpers.getStaticField(TpLib.class, "pressPoint");
        // pressPoint is in normalised view coordinates: the centre row gives y = 0.5, and x falls
        // strictly between 0 and 1.
        assertTrue(press.x > 0 && press.x < 1 && press.y == 0.5f);
        assertEquals(View.VISIBLE, CameraFragment.magnifierView.getVisibility());
        touch(down, MotionEvent.ACTION_UP, 400, 200);
        // Lifting the finger hides the magnifier again.
        assertEquals(View.INVISIBLE, CameraFragment.magnifierView.getVisibility());
        later(500);
        tap(); // single tap: bars
        later(400);
        // The 400 ms wait lets the bars finish hiding before their visibility is read; a second
        // tap shows them again.
        assertEquals(View.GONE, activity.findViewById(R.id.leftBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_menu).getVisibility());
        tap();
        later(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_menu).getVisibility());
    }

    @Test
    public void leavingTabPausesAndSaves() {
        openCamera("1280x720");
        // Switching to the list tab pauses the stream without closing the library and saves the
        // viewer's settings.
        activity.findViewById(R.id.btn_camlist).performClick();
        Host.idle();
        assertTrue(MainActivity.tpLib.IsAlive());
        assertEquals(0, MainActivity.tpLib.GetFps(), 0);
        // 1 is the index of 1280x720 under KEY; the prefix and image index are saved as well.
        assertEquals(1, prefs().getInt(KEY, -1));
        assertEquals("IMG", prefs().getString("Config_Prefx", null));
        assertTrue(prefs().contains("image_index"));
        activity.findViewById(R.id.btn_mainview).performClick();
        // Going back to the viewer tab restarts the stream.
        Host.until(() -> MainActivity.tpLib.GetFps() > 0);
    }

    // Rules: the snapshot's name and index

    @Test
    public void snapshotTakesNextFreeIndex() throws Exception {
        start();
        File seed = File.createTempFile("seed", ".jpg");
        // Seeding IMG_0007 in the media store makes the next capture take index 8, one past the
        // seeded file.
        MyApp.fileManager.copyToMediaStore(seed, "IMG_0007.JPG", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        openCamera("1280x720");
        activity.findViewById(R.id.btn_capture).performClick();
        toast("Picture saved.");
        assertTrue(album("IMG_0008.JPG").length() > 0);
    }

    @Test
    public void savedPrefixSizeAndIndexAreRestored() {
        // A stored prefix of SMP, an image index of 41 and a size index of 2 make the next capture
        // SMP_0042 at 640x480.
        prefs().edit().putString("Config_Prefx", "SMP").putInt("image_index", 41).putInt(KEY, 2).commit();
        openCamera("640x480");
        activity.findViewById(R.id.btn_capture).performClick();
        toast("Picture saved.");
        assertTrue(album("SMP_0042.JPG").length() > 0);
    }

    // Rules: zoom limits

    @Test
    public void zoomStaysWithinOneToFour() {
        openCamera("1280x720");
        // 800/170 is about 4.7, so the scale stops at 4.
        pinch(150, 170, 800);
        assertEquals(4f, view.getScale(), 1e-4f);
        // Starting from 4, further growth stays clamped.
        pinch(150, 170, 1000);
        assertEquals(4f, view.getScale(), 1e-4f);
        // 100/220 shrinks 4 to about 1.8.
        pinch(250, 220, 100);
        assertTrue(view.getScale() < 2f);
        // A second shrink would give about 0.83, which is clamped up to 1.
        pinch(250, 220, 100);
        assertEquals(1f, view.getScale(), 1e-4f);
    }

    // Rules: the annotation block's round trip

    @Test
    public void annotationBlockRoundTrip() throws Exception {
        openCamera("1280x720");
        activity.findViewById(R.id.btn_capture).performClick();
        toast("Picture saved.");
        // The picture is copied to the cache so its original bytes can be compared after the
        // rewrites.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        Files.copy(album("IMG_0000.JPG").toPath(), pic.toPath());
        byte[] before = Files.readAllBytes(pic.toPath());
        // Writes an empty annotation list with scale 0.5 and unit 3 for a 1280 by 720 image;
        // loading must return these unchanged.
        ExifAnnotationIo.writeExif(1280, 720, 1280, 720, pic.getPath(), new ArrayList<>(), 0.5, 3);
        ExifAnnotationIo.ImageScale scale = new ExifAnnotationIo.ImageScale();
        assertTrue(ExifAnnotationIo.loadAnnotations(pic.getPath(), 1280, 720, scale).isEmpty());
        assertEquals(0.5, scale.getScale(), 1e-9);
        assertEquals(3, scale.getUnitType());
        // A 200000-byte block is larger than one JPEG marker segment can hold, since a segment's
        // length field is 16 bits.
        byte[] big = new byte[200000];
        // Varied bytes make a shifted or truncated copy fail the comparison.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        // The first 16 bytes come from the block already in the file, so the new block starts the
        // same way the extracted one does.
        System.arraycopy(MainActivity.tpLib.ExtractExifFromFile(pic.getPath()), 0, big, 0, 16);
        MainActivity.tpLib.SaveExifToFile(pic.getPath(), MyApp.getAppFilePath("tmp.jpg"), big);
        // Reading back must return the whole block byte for byte.
        assertArrayEquals(big, MainActivity.tpLib.ExtractExifFromFile(pic.getPath()));
        byte[] after = Files.readAllBytes(pic.toPath());
        // The image data from the last DQT onward must be untouched, and the file must still
        // decode at full width.
        assertArrayEquals(tail(before), tail(after));
        assertEquals(1280, BitmapFactory.decodeFile(pic.getPath()).getWidth());
    }

    /** The entropy-coded data from the last DQT marker on. */
    private static byte[] tail(byte[] jpeg) {
        // Scans from the end so the last DQT marker, FF DB, is found; index 0 is not checked.
        for (int i = jpeg.length - 2; i > 0; i--)
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) return Arrays.copyOfRange(jpeg, i, jpeg.length);
        throw new AssertionError("no DQT");
    }
}
