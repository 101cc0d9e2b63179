/*
 * Robolectric tests with native graphics exercise the Files tab, the image browser and storage
 * migration against the media provider, each starting MainActivity through Host.start(). Pictures
 * come from picture(), which writes a gray JPEG, optionally adds the annotation block through
 * ExifAnnotationIo, and copies it into the album through MyApp.fileManager. Tests then open the
 * grid with openFiles(main) and poll with waitFor(), because thumbnails and annotations load on
 * worker threads. Dialogs are answered through the latest ShadowDialog. Descriptor counts from
 * /proc/self/fd check that cache access and permission probes close the files they open.
 */
package com.melmelor.file;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.Host;
import com.melmelor.host.MediaProviderStub;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.shape.Shape;
import com.melmelor.shape.ShapeFactory;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.TpLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Files tab, image viewer and storage migration on the media stand-in, plus the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class FileJobsTest {

    /** A picture made as the snapshot path makes it: JPEG, the app's block (unless null), copied into the album. */
    static void picture(String name, List<Shape> shapes) throws Exception {
        // The JPEG is first written to the app's own file, sized to the screen's long and short
        // edges in pixels, and only then copied into the album under the given name.
        File file = MyApp.getFirstImageFile();
        Bitmap bmp = Bitmap.createBitmap(MainActivity.screenMaxPx, MainActivity.screenMinPx, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        // A null list skips writeExif, giving a picture with no block, while an empty list still
        // writes one. The scale 10.0 and unit index 3 recorded here are what later assertions read
        // back.
        if (shapes != null)
            ExifAnnotationIo.writeExif(bmp.getWidth(), bmp.getHeight(), bmp.getWidth(), bmp.getHeight(), file.getPath(), shapes, 10.0, 3);
        MyApp.fileManager.copyToMediaStore(file, name, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    static File albumFile(MainActivity main, String name) {
        // Path of the copy in shared storage: DCIM, then a folder named by the str_app_org string,
        // then the display name.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/" + main.getString(R.string.str_app_org) + "/" + name);
    }

    /**
     * Polls until the condition holds and fails after 5 seconds. Each round advances the main
     * looper by 20 ms and sleeps 20 ms of real time, so both posted main-thread work and worker
     * threads get to run.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Clicking the files tab and idling lets the fragment transaction finish before the grid is
     * looked up; the grid may still be empty while items load.
     */
    static GridView openFiles(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_filelist).performClick();
        Host.idle();
        return main.findViewById(R.id.file_grid);
    }

    static ImageStore.ImageItem item(GridView grid, int position) {
        return (ImageStore.ImageItem) grid.getAdapter().getItem(position);
    }

    /**
     * Clicks OK or Cancel on the latest dialog, which must be showing, then idles so the
     * callback's effects are visible to the next assertion.
     */
    static void answer(boolean ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel).performClick();
        Host.idle();
    }

    @Test
    public void fileGrid() throws Exception {
        MainActivity main = Host.start().get();
        picture("IMG_0001.jpg", new ArrayList<>());
        picture("IMG_0002.jpg", new ArrayList<>());
        GridView grid = openFiles(main);
        // Waits until both items are listed and the first item's thumbnail is in the memory cache.
        // Position 0 then holds IMG_0002.jpg, so the later picture sorts first.
        waitFor(() -> grid.getCount() == 2 && FileAdapter.thumbnailCache.get("IMG_0001.jpg") != null);
        assertEquals("IMG_0002.jpg", item(grid, 0).getName());
        // The disk cache keys thumbnails by md5Key of the display name, and an entry exists once
        // loading has run.
        assertNotNull(FileAdapter.diskCache.get(BitmapDiskCache.md5Key("IMG_0002.jpg")));
        String key = BitmapDiskCache.md5Key("IMG_0002.jpg");
        // Counts open descriptors before 30 get-then-put rounds on one key. With a slack of 10,
        // even one descriptor left open per round (30 in all) would exceed the bound.
        int open = openFiles();
        for (int i = 0; i < 30; i++) FileAdapter.diskCache.put(key, FileAdapter.diskCache.get(key));
        assertTrue(openFiles() < open + 10);   // a hit, and a put over an entry, close what they open

        // a recycled cell still loading one item is given another whose thumbnail is in memory
        FileAdapter.thumbnailCache.remove("IMG_0001.jpg");
        // Requesting position 1 with no recycled cell starts a load task, kept as the ImageView's
        // tag, because that thumbnail was just removed from memory.
        View cell = grid.getAdapter().getView(1, null, grid);
        ImageView image = cell.findViewById(R.id.grid_img);
        AsyncTask<?, ?, ?> earlier = (AsyncTask<?, ?, ?>) image.getTag();
        // Reusing the same cell for position 0, whose thumbnail is cached, binds the cached bitmap
        // at once. After the earlier task finishes, the image must still hold IMG_0002.jpg's
        // bitmap, so the stale load does not replace the newer binding.
        grid.getAdapter().getView(0, cell, grid);
        waitFor(() -> earlier.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(FileAdapter.thumbnailCache.get("IMG_0002.jpg"), ((BitmapDrawable) image.getDrawable()).getBitmap());

        // In choose mode, item clicks toggle selection instead of opening the browser. With both
        // items selected, the share chooser carries both URIs in grid order.
        main.findViewById(R.id.btn_chose).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        main.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT, so the streams are read from
        // that inner intent.
        ArrayList<Uri> sent = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(item(grid, 0).getUri(), item(grid, 1).getUri()), sent);

        // Clicking position 1 again deselects it, leaving only position 0 to delete once the
        // confirm dialog is accepted.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        String gone = item(grid, 0).getPath(), kept = item(grid, 1).getPath();
        main.findViewById(R.id.btn_delete).performClick();
        answer(true);
        assertFalse(new File(gone).exists());
        assertEquals(1, grid.getCount());
        // loadItems(null) reads the store afresh, confirming that the remaining record is the kept
        // file and not only that the adapter shrank.
        assertEquals(kept, MyApp.fileManager.loadItems(null).get(0).getPath());
    }

    @Test
    public void blockRoundTripEachShape() throws Exception {
        MainActivity main = Host.start().get();
        ShapeFactory factory = new ShapeFactory(main);
        List<Shape> shapes = new ArrayList<>();
        // Collects one shape of every GraphicType whose ordinal lies from TYPE_DOT to
        // TYPE_SCALEBAR inclusive, so the range depends on declaration order.
        for (GraphicType t : GraphicType.values())
            if (t.ordinal() >= GraphicType.TYPE_DOT.ordinal() && t.ordinal() <= GraphicType.TYPE_SCALEBAR.ordinal())
                shapes.add(factory.createShape(t, 1f));
        picture("IMG_0001.jpg", shapes);
        ExifAnnotationIo.ImageScale scale = new ExifAnnotationIo.ImageScale();
        String path = albumFile(main, "IMG_0001.jpg").getPath();
        // The first round reads the block written by picture(); the second reads the block
        // rewritten from loaded shapes. Every handle and control point must therefore survive both
        // kinds of write within 0.01.
        for (int round = 0; round < 2; round++) {
            List<Shape> loaded = ExifAnnotationIo.loadAnnotations(path, MainActivity.screenMaxPx, MainActivity.screenMinPx, scale);
            assertEquals(shapes.size(), loaded.size());
            for (int i = 0; i < shapes.size(); i++) {
                Shape a = shapes.get(i), b = loaded.get(i);
                assertEquals(a.getType(), b.getType());
                for (int h = 0; h < a.getHandleCount(); h++) assertPoint(a.getHandles().get(h).getCenter(), b.getHandles().get(h).getCenter());
                if (a.getControlPosition() != null) assertPoint(a.getControlPosition(), b.getControlPosition());
            }
            // Rewrites with the scale and unit just read back into scale, so the second round also
            // proves those two values survive a write.
            ExifAnnotationIo.writeExif(MainActivity.screenMaxPx, MainActivity.screenMinPx, MainActivity.screenMaxPx, MainActivity.screenMinPx, path, loaded, scale.getScale(), scale.getUnitType());
        }
        // These match the 10.0 and 3 that picture() wrote.
        assertEquals(3, scale.getUnitType());
        assertEquals(10.0, scale.getScale(), 1e-6);

        // a block from another program whose first entry, a rectangle of another kind, builds no shape
        picture("IMG_0002.jpg", new ArrayList<>(List.of(factory.createShape(GraphicType.TYPE_RECTANGLE, 1f), factory.createShape(GraphicType.TYPE_LINE, 1f))));
        path = albumFile(main, "IMG_0002.jpg").getPath();
        byte[] block = TpLib.getInstance().ExtractExifFromFile(path);
        // Writes a little-endian int, at the offset equal to the summed signature, id record,
        // value record, data block and file header sizes, with the ellipse rect type. The first
        // stored entry, written from the rectangle, is turned into a record that builds no shape.
        ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putInt(FileBytes.Signature.getSize() + FileBytes.IdRecord.getSize()
                + FileBytes.ValueRecord.getSize() + FileBytes.DataBlock.getSize() + FileBytes.FileHeader.getSize(), FileBytes.RectType.RECTTYPE_ELLIPSE.getValue());
        // The edited block is written back into the picture, with a tmp.jpg path in the app's
        // directory as the middle argument.
        TpLib.getInstance().SaveExifToFile(path, MyApp.getAppFilePath("tmp.jpg"), block);
        scale = new ExifAnnotationIo.ImageScale();
        List<Shape> loaded = ExifAnnotationIo.loadAnnotations(path, MainActivity.screenMaxPx, MainActivity.screenMinPx, scale);
        // Only the line survives: the unusable entry is skipped rather than failing the whole
        // load, and the unit is still read.
        assertEquals(1, loaded.size());
        assertEquals(GraphicType.TYPE_LINE, loaded.get(0).getType());
        assertEquals(3, scale.getUnitType());
    }

    /**
     * Dispatches a touch built by Host.motion at the current uptime, then advances the main looper
     * 30 ms so gesture handlers and posted scrolls run between events.
     */
    static void touch(android.app.Activity a, int action, float... xy) {
        a.dispatchTouchEvent(com.melmelor.Host.motion(SystemClock.uptimeMillis(), action, xy));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }

    @Test
    public void imageViewer() throws Exception {
        MainActivity main = Host.start().get();
        picture("IMG_0001.jpg", new ArrayList<>());
        picture("IMG_0002.jpg", new ArrayList<>(List.of(new ShapeFactory(main).createShape(GraphicType.TYPE_LINE, 1f))));
        GridView grid = openFiles(main);
        waitFor(() -> grid.getCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The grid click only records the started intent, so the browser is built from that intent
        // and taken through setup.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MediaPagerAdapter pages = (MediaPagerAdapter) ((TpPageView) browser.findViewById(R.id.viewpager)).getAdapter();
        // the measurement from the picture's block, in its calibrated unit (mm, 10 px each); loaded on a worker
        waitFor(() -> pages.getCurrentView() != null && ((ImagePageView) pages.getCurrentView()).getGraphicLayer().getGraphicList().size() == 1
                && ((ImagePageView) pages.getCurrentView()).getGraphicLayer().getGraphicList().get(0).unitIndex == 3);
        ImagePageView page = (ImagePageView) pages.getCurrentView();
        // The line's scale is the 10.0 that picture() wrote.
        assertEquals(10.0, page.getGraphicLayer().getGraphicList().get(0).scale, 1e-6);

        // Drags left from x=600 to x=0 in 50-pixel steps across the 800-pixel-wide window, swiping
        // to the page that holds IMG_0001.jpg.
        touch(browser, MotionEvent.ACTION_DOWN, 600, 200);
        for (int px = 550; px >= 0; px -= 50) touch(browser, MotionEvent.ACTION_MOVE, px, 200);
        touch(browser, MotionEvent.ACTION_UP, 0, 200);
        Bitmap frame = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        waitFor(() -> {  // frames drawn, so the pager's scroll ends and it settles on the new page
            browser.getWindow().getDecorView().draw(new Canvas(frame));
            return pages.getCurrentView().currentItem.getName().equals("IMG_0001.jpg");
        });
        page = (ImagePageView) pages.getCurrentView();

        // A two-finger pinch: the fingers start 200 px apart (300 and 500) and end 600 px apart
        // (100 and 700), so the zoom scale must end above 1.
        touch(browser, MotionEvent.ACTION_DOWN, 300, 200);
        // ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits marks the second
        // finger going down.
        touch(browser, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 200, 500, 200);
        touch(browser, MotionEvent.ACTION_MOVE, 200, 200, 600, 200);
        touch(browser, MotionEvent.ACTION_MOVE, 100, 200, 700, 200);
        touch(browser, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 700, 200);
        touch(browser, MotionEvent.ACTION_UP, 100, 200);
        assertTrue(page.getBitmapView().getScale() > 1f);
        float x = page.getBitmapView().getTransX();
        // Once zoomed, a one-finger drag of 100 px to the right must raise transX.
        touch(browser, MotionEvent.ACTION_DOWN, 400, 200);
        touch(browser, MotionEvent.ACTION_MOVE, 450, 200);
        touch(browser, MotionEvent.ACTION_MOVE, 500, 200);
        touch(browser, MotionEvent.ACTION_UP, 500, 200);
        assertTrue(page.getBitmapView().getTransX() > x);

        File file = albumFile(main, "IMG_0001.jpg");
        // Pixels before any save, used to tell whether a save changed the image or only its block.
        Bitmap before = BitmapFactory.decodeFile(file.getPath());
        // A circle added and confirmed is stored only in the block: the file then holds one shape
        // and decodes to the same pixels.
        browser.findViewById(R.id.btn_measure).performClick();
        browser.findViewById(R.id.btn_circle).performClick();
        browser.findViewById(R.id.btn_confirm).performClick();
        answer(true);
        assertEquals(1, shapesIn(file));
        assertTrue(before.sameAs(BitmapFactory.decodeFile(file.getPath())));

        // With burn selected, the confirmed dot goes into the pixels. Afterwards the block holds
        // no shapes at all, not even the earlier circle, and the decoded image differs.
        browser.findViewById(R.id.btn_measure).performClick();
        browser.findViewById(R.id.btn_burn).performClick();
        browser.findViewById(R.id.btn_dot).performClick();
        browser.findViewById(R.id.btn_confirm).performClick();
        answer(true);
        assertEquals(0, shapesIn(file));
        assertFalse(before.sameAs(BitmapFactory.decodeFile(file.getPath())));

        // Leaving with an unsaved line and declining the save prompt still finishes the browser.
        browser.findViewById(R.id.btn_measure).performClick();
        browser.findViewById(R.id.btn_line).performClick();
        browser.findViewById(R.id.btn_return).performClick();
        answer(false);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void damagedPicture() throws Exception {
        MainActivity main = Host.start().get();
        picture("IMG_0001.jpg", new ArrayList<>());
        File file = albumFile(main, "IMG_0001.jpg");
        // cut short after the app's block: still listed, but its pixels do not decode
        byte[] all = Files.readAllBytes(file.toPath());
        // Reading the bytes as ISO-8859-1 maps each byte to one char, so indexOf("TpBlk") gives a
        // byte offset.
        int tag = new String(all, StandardCharsets.ISO_8859_1).indexOf("TpBlk");
        // The two bytes before the tag are a big-endian JPEG segment length, which counts those
        // two bytes, so the cut falls at the end of that segment. For example, a tag at 100 with
        // length bytes 0x01 0x00 keeps 98 + 256 = 354 bytes.
        byte[] head = Arrays.copyOf(all, tag - 2 + ((all[tag - 2] & 255) << 8 | all[tag - 1] & 255));
        Files.write(file.toPath(), head);
        GridView grid = openFiles(main);
        waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MediaPagerAdapter pages = (MediaPagerAdapter) ((TpPageView) browser.findViewById(R.id.viewpager)).getAdapter();
        waitFor(() -> pages.getCurrentView() != null);
        // The page keeps its load task as its tag. Waiting for it to finish, then checking it was
        // not cancelled, shows the decode failure is handled inside the task.
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) pages.getCurrentView().getTag();
        waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(load.isCancelled());   // the load ended without an error, which on a device ends the app
        // A tap on the page, then a burned dot confirmed: the save must leave the truncated bytes
        // untouched.
        touch(browser, MotionEvent.ACTION_DOWN, 400, 200);
        touch(browser, MotionEvent.ACTION_UP, 400, 200);
        browser.findViewById(R.id.btn_measure).performClick();
        browser.findViewById(R.id.btn_burn).performClick();
        browser.findViewById(R.id.btn_dot).performClick();
        browser.findViewById(R.id.btn_confirm).performClick();
        answer(true);
        // One more idle so any posted save work runs before the bytes are compared.
        Host.idle();
        assertArrayEquals(head, Files.readAllBytes(file.toPath()));   // no other picture written over it
    }

    /**
     * Counts this process's open file descriptors by listing the Linux /proc/self/fd directory.
     * Used to compare before and after repeated operations.
     */
    static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /**
     * Loads the block with a fresh scale holder and returns only how many shapes it produced.
     */
    static int shapesIn(File file) {
        return ExifAnnotationIo.loadAnnotations(file.getPath(), MainActivity.screenMaxPx, MainActivity.screenMinPx, new ExifAnnotationIo.ImageScale()).size();
    }

    /**
     * With a null selection, the update marks every row of the external files table as owned by
     * another package. MANAGE_EXTERNAL_STORAGE is also set to ignored, so the app meets an album
     * it did not create, without broad storage access.
     */
    static void foreignAlbum(MainActivity main) {
        ContentValues owner = new ContentValues();
        owner.put("owner_package_name", "earlier.install");
        main.getContentResolver().update(MediaStore.Files.getContentUri("external"), owner, null, null);
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                main.getApplicationInfo().uid, main.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /**
     * Display names of every row in the external files table, sorted by name, so assertions can
     * compare whole lists.
     */
    static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_display_name"}, null, null, "_display_name")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /** Starts the app again on a foreign album, confirms the storage warning and answers the consent; returns the album's names before the answer. */
    static List<String> migrate(boolean allow) throws Exception {
        // A second MainActivity is built directly, so its startup meets the foreign album and
        // shows the storage warning dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Calls the activity's private formatSize on the external volume's usable space, so the
        // expected text is formatted exactly as the dialog formats it.
        String free = ReflectionHelpers.callInstanceMethod(main, "formatSize",
                ReflectionHelpers.ClassParameter.from(long.class, Environment.getExternalStorageDirectory().getUsableSpace()));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text)).getText().toString()
                .contains(main.getString(R.string.str_manager_external_storage2) + free));   // the volume's free space
        answer(true);
        // Confirming leads the app to send an intent-sender request. The names are read after
        // idling, but before the consent is answered.
        waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null);
        Host.idle();
        List<String> copied = names(main);
        // The request must carry code 104, and the consent from MediaProviderStub is delivered
        // back under that same code.
        assertEquals(104, shadowOf(main).getLastIntentSenderRequest().requestCode);
        shadowOf(main).callOnActivityResult(104, MediaProviderStub.consent(allow), null);
        return copied;
    }

    @Test
    public void storageMigration() throws Exception {
        MainActivity main = Host.start().get();
        picture("IMG_0001.jpg", new ArrayList<>());
        picture("IMG_0002.jpg", new ArrayList<>());
        foreignAlbum(main);
        // With consent given, the list taken before the answer holds each picture plus a _NEW.JPG
        // copy. Afterwards it is back to the two original names.
        assertEquals(List.of("IMG_0001.jpg", "IMG_0001.jpg_NEW.JPG", "IMG_0002.jpg", "IMG_0002.jpg_NEW.JPG"), migrate(true));
        assertEquals(List.of("IMG_0001.jpg", "IMG_0002.jpg"), names(main));
        // 15 rounds of needsPermission over both items, 30 probes in all, must add fewer than 10
        // descriptors, and no migrated item may still need permission.
        int open = openFiles();
        for (int i = 0; i < 15; i++)   // each probe closes what it opens
            for (ImageStore.ImageItem it : MyApp.fileManager.loadItems(null)) assertFalse(MyApp.fileManager.needsPermission(it.getUri()));
        assertTrue(openFiles() < open + 10);
    }

    @Test
    public void foreignPicturesLeftOut() throws Exception {
        MainActivity main = Host.start().get();
        picture("IMG_0001.jpg", new ArrayList<>());
        // IMG_0002.jpg and IMG_0003.jpg get no block, and IMG_0003.jpg is added after the album is
        // made foreign.
        picture("IMG_0002.jpg", null);
        foreignAlbum(main);
        picture("IMG_0003.jpg", null);
        GridView grid = openFiles(main);
        // Only IMG_0001.jpg, the one picture with a block, is listed.
        waitFor(() -> grid.getCount() == 1);
        assertEquals("IMG_0001.jpg", item(grid, 0).getName());
        // With consent refused, only IMG_0001.jpg had a _NEW.JPG copy before the answer, and
        // afterwards that copy is gone, leaving the three originals.
        assertEquals(List.of("IMG_0001.jpg", "IMG_0001.jpg_NEW.JPG", "IMG_0002.jpg", "IMG_0003.jpg"), migrate(false));
        assertEquals(List.of("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg"), names(main));
    }

    @Test
    public void selectionCount() throws Exception {
        MainActivity main = Host.start().get();
        picture("IMG_0001.jpg", new ArrayList<>());
        // IMG_0001.jpg becomes foreign, while the two later pictures are created by the app
        // afterwards.
        foreignAlbum(main);
        picture("IMG_0002.jpg", new ArrayList<>());
        picture("IMG_0003.jpg", new ArrayList<>());
        GridView grid = openFiles(main);
        waitFor(() -> grid.getCount() == 3);
        View delete = main.findViewById(R.id.btn_delete), share = main.findViewById(R.id.btn_share);
        main.findViewById(R.id.btn_chose).performClick();
        // Clicks positions 2, 0, 1, 1, so the repeated 1 toggles off again. Position 2, the
        // foreign picture listed last, ends marked but not selected, and the selected position 0
        // still enables delete and share.
        for (int position : new int[]{2, 0, 1, 1}) grid.performItemClick(grid.getChildAt(position), position, position);
        assertTrue(item(grid, 2).isMarked() && !item(grid, 2).isSelected());
        assertTrue(delete.isEnabled() && share.isEnabled());
        delete.performClick();
        answer(false);
        // Cancelling the delete prompt clears the selection and disables both buttons.
        assertFalse(delete.isEnabled() || share.isEnabled() || item(grid, 0).isSelected());
        // Selecting and then deselecting position 0 leaves nothing selected, so delete stays
        // disabled.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertFalse(delete.isEnabled());
    }

    /**
     * Compares both coordinates within 0.01, allowing for rounding through the stored block.
     */
    static void assertPoint(PointF a, PointF b) {
        assertEquals(a.x, b.x, 0.01f);
        assertEquals(a.y, b.y, 0.01f);
    }
}
