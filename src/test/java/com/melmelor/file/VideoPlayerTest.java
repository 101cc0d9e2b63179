/*
 * Robolectric tests play a recorded MP4 through the browser's video page, calling DecoderLib's
 * renderer callbacks by hand. record() makes the MP4 by opening a simulated camera through TpLib
 * and recording about 3 seconds. open() copies it into the album, opens it from the Files tab and
 * sends the surface callbacks, and play() then taps play. waitFor() draws one decoder frame and
 * idles the main looper each round, so playback advances only while a test is waiting. The decoder
 * is the shared DecoderLib instance, and the recording is kept in a static field for reuse.
 */
package com.melmelor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.Host;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.toupview.DecoderLib;
import com.melmelor.toupview.TpLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The video player: an MP4 recorded by the camera stand-in is put into the album, opened from the
 * Files tab and played. The GL thread never draws under Robolectric, so the test calls the
 * renderer's callbacks as it would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class VideoPlayerTest {
    /**
     * Set by record() and returned again on later calls while the class stays loaded.
     */
    private static File recording;
    private final DecoderLib decoder = DecoderLib.getInstance();
    private BrowserActivity browser;
    private VideoBrowserView page;
    private SeekBar bar;
    private TextView time;

    @Test
    public void playbackAdvancesAndRewindsAtTheEnd() throws Exception {
        play();
        // Progress and decoder position both above zero show that frames are being decoded.
        waitFor(() -> bar.getProgress() > 0 && decoder.getPos() > 0);
        // The label reads elapsed/total; its 00:00:01 prefix shows it updates once playback passes
        // one second.
        waitFor(() -> time.getText().toString().startsWith("00:00:01/"));
        waitFor(() -> decoder.getState() == DecoderLib.State.FINISH);
        // At the end the bar is full. One more second on the main looper rewinds position, bar and
        // label to zero.
        assertEquals(bar.getMax(), bar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, bar.getProgress());
        assertEquals(0, decoder.getPos());
        assertEquals("00:00:00/" + clock(decoder.getDuration()), time.getText().toString());
    }

    @Test
    public void dragsPastTheBarEndsSeekToTheVideoEnds() throws Exception {
        play();
        int[] at = new int[2];
        View pause = page.findViewById(R.id.pause);                // tapped where it shows, beside the left bar
        pause.getLocationInWindow(at);
        // Centre of the pause button in window coordinates; a down and up there pauses playback.
        float px = at[0] + pause.getWidth() / 2f, py = at[1] + pause.getHeight() / 2f;
        long tap = SystemClock.uptimeMillis();
        touch(tap, MotionEvent.ACTION_DOWN, px, py);
        touch(tap, MotionEvent.ACTION_UP, px, py);
        assertEquals(DecoderLib.State.PAUSE, decoder.getState());
        bar.getLocationInWindow(at);
        float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Moving 2 px beyond the scaled touch slop turns the touch into a drag on the bar.
        touch(down, MotionEvent.ACTION_MOVE, x + ViewConfiguration.get(browser).getScaledTouchSlop() + 2, y);
        int duration = decoder.getDuration();
        // Dragging 50 px past the bar's right end seeks to exactly the duration, and 50 px past
        // its left end to 0, with the label following each seek.
        touch(down, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() + 50, y);
        assertEquals(duration, decoder.getPos());
        assertEquals(clock(duration) + "/" + clock(duration), time.getText().toString());
        touch(down, MotionEvent.ACTION_MOVE, at[0] - 50, y);
        assertEquals(0, decoder.getPos());
        assertEquals("00:00:00/" + clock(duration), time.getText().toString());
        // Releasing the drag resumes playing, although playback was paused before it.
        touch(down, MotionEvent.ACTION_UP, at[0] - 50, y);
        assertEquals(DecoderLib.State.PLAYING, decoder.getState());
    }

    @Test
    public void videoThatFailsToOpenIsNotShownPlaying() throws Exception {
        open();
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/BmsPix/VIDEO_20260101120000.MP4");
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));                            // the file is gone when play is tapped
        page.findViewById(R.id.btn_play).performClick();
        decoder.onDrawFrame(null);                                  // a redraw, e.g. a page's surface created
        Host.idle();
        // With the file missing, the decoder stays UNPREPARED and the play button stays visible.
        assertEquals(DecoderLib.State.UNPREPARED, decoder.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_play).getVisibility());
        assertTrue(away.renameTo(file));                            // back again: play opens it
        page.findViewById(R.id.btn_play).performClick();
        waitFor(() -> decoder.getState() == DecoderLib.State.PLAYING && decoder.getDuration() > 0);
        page.stopPlayback();                                        // the page goes, as on a swipe: no end event left behind
    }

    /**
     * Formats milliseconds as whole seconds under a fixed 00:00 prefix; for example, 2960 ms gives
     * 00:00:02. This holds for clips under a minute, which the 3-second recording is.
     */
    private static String clock(int ms) {
        return String.format("00:00:%02d", ms / 1000);
    }

    private void touch(long down, int action, float x, float y) {
        // Every event of one gesture carries the same down time passed in, and the looper is idled
        // after each event.
        browser.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        Host.idle();
    }

    /** The video opened from the Files tab, then the play button. */
    private void play() throws Exception {
        open();
        page.findViewById(R.id.btn_play).performClick();
        waitFor(() -> decoder.getState() == DecoderLib.State.PLAYING);
    }

    /** Host start, the recording put into the album, Files tab, tap on the video tile. */
    private void open() throws Exception {
        MainActivity main = Host.start().get();
        MyApp.fileManager.copyToMediaStore(record(), "VIDEO_20260101120000.MP4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        main.findViewById(R.id.btn_filelist).performClick();
        Host.idle();
        GridView grid = main.findViewById(R.id.file_grid);
        waitFor(() -> grid.getChildCount() > 0);
        ImageView tile = grid.getChildAt(0).findViewById(R.id.grid_img);
        waitFor(() -> tile.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) tile.getDrawable()).getBitmap() != null);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The started intent builds the browser, and the pager's first child is the video page.
        browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        page = (VideoBrowserView) ((TpPageView) browser.findViewById(R.id.viewpager)).getChildAt(0);
        bar = page.findViewById(R.id.seek_progress);
        time = page.findViewById(R.id.currentTime);
        // The GL surface never exists here, so the surface-created and surface-changed callbacks
        // are called directly with the page's size before any frame is drawn.
        decoder.onSurfaceCreated(null, null);
        decoder.onSurfaceChanged(null, page.getWidth(), page.getHeight());
    }

    /** An MP4 from the camera stand-in: a simulated camera opened and recorded for about 3 s. */
    private static File record() throws Exception {
        // Records only once; later calls return the same file.
        if (recording != null) return recording;
        File file = File.createTempFile("VIDEO_", ".MP4");
        file.deleteOnExit();
        TpLib lib = TpLib.getInstance();
        lib.AddIp(0x7F090909L, 32);
        // openDevice is private, so it is reached by reflection; the last enumerated camera is
        // opened and the call must return 0.
        Method open = TpLib.class.getDeclaredMethod("openDevice", int.class, int.class, int.class, int.class, int.class, String.class, int.class, boolean.class);
        open.setAccessible(true);
        assertEquals(0, open.invoke(lib, lib.EnumCams() - 1, 0, 0, 0, -1, "", 4096, false));
        assertTrue(lib.startCameraStream());
        // Camera messages are posted to the main looper, which waitFor advances.
        lib.setPreviewHandler(new Handler(Looper.getMainLooper()));
        lib.StartRecord(file.getPath());
        waitFor(lib::IsRecording);
        // Three seconds of real time while recording gives the clip that the progress and label
        // tests read.
        Thread.sleep(3000);
        lib.StopRecord();
        waitFor(() -> !lib.IsRecording());
        lib.ReleaseCamera();
        lib.setPreviewHandler(null);
        return recording = file;
    }

    /** Polls with a deadline, drawing a frame each round as the GL thread would on requestRender. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline here is 8 seconds.
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            DecoderLib.getInstance().onDrawFrame(null);
            Host.idle();
        }
    }
}
