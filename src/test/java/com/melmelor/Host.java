/*
 * Shared Robolectric setup for the app's tests. start prepares external storage, a media provider
 * stub and granted permissions, clears the static page state and the library, then builds
 * MainActivity through its lifecycle and drains the main looper. idle and until pump queued
 * main-thread work while giving background threads real time to post. motion builds multi-pointer
 * touch events, and screenshot renders a view into a PNG file.
 */
package com.melmelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.melmelor.host.MediaProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The host's part of a start: media provider, granted permissions, then MyApp and MainActivity. */
public final class Host {
    /**
     * Granted before the activity is built, so any runtime check for these permissions finds them
     * held.
     */
    static final String[] PERMISSIONS = {
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CHANGE_NETWORK_STATE"};

    private Host() {}

    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("primary");
        // Registered under the media authority that MediaStore URIs use, so the app's album
        // inserts reach the stub.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // currentPage is static and survives from one test's activity to the next, so it is reset
        // first.
        MainActivity.currentPage = com.melmelor.toupview.PageType.PAGE_NONE;
        // The native library outlives a test's activity: each start begins with an empty one.
        com.melmelor.toupview.TpLib.getInstance().Fini();
        // setup() drives create, start, resume and visible; idle then drains what those steps
        // posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main thread has queued, after giving workers time to post. */
    public static void idle() {
        // Five rounds of running the looper and sleeping 20 ms give worker threads about 100 ms of
        // real time to post results, and the last idle runs what they posted in the final pause.
        // An interrupt ends the loop early and skips that last idle.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs queued main-thread work until ok holds; fails after 9 s. */
    public static void until(java.util.function.BooleanSupplier ok) {
        // Unlike the test classes' own until, each round calls idle alone and does not move the
        // looper clock forward, so delayed posts wait until something else advances time.
        long end = System.currentTimeMillis() + 9000;
        while (!ok.getAsBoolean()) {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** A touch event with one pointer per (x, y) pair. */
    public static MotionEvent motion(long down, int action, float... xy) {
        // n is half the argument count rounded down, so an odd trailing value is dropped. For xy =
        // {250, 200, 550, 200}, pointer 0 sits at (250, 200) and pointer 1 at (550, 200), with ids
        // 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event time is now, while down comes from the caller, so events of one gesture share
        // a down time. The x and y precision are 1; meta, button, device, edge, source and flags
        // are all 0.
        return MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    public static void screenshot(View view, File file) throws Exception {
        // Bitmap.createBitmap refuses a zero width or height, so an unmeasured view still gets a
        // 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
