/*
 * Opens the device camera, sizes its preview to a surface, and decodes barcodes from single
 * preview frames that the caller requests one at a time. The Builder sets the decoder, callback,
 * crop size and optional result parser. Then start opens the camera and computes the crop
 * rectangle, startPreview begins the preview and periodic autofocus, and each
 * requestOneShotPreview delivers one frame to a single-thread executor. There, DecodeTask crops
 * the frame, decodes it and reports to the callback. The shared previewBusy flag blocks a new
 * frame request until the pending decode finishes, and stop detaches the callback so late decodes
 * report nothing.
 */
package com.melmelor.activity;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.result.WifiResultParser;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CameraScanner {

    /**
     * Non-null only between start and stop, and every public method uses it as the guard for
     * whether the scanner is running.
     */
    private Camera camera;
    /**
     * DecodeTask reports to this; while it is null, a finished decode is dropped without calling
     * anyone.
     */
    private DecodeCallback decodeCallback;
    /**
     * The builder's callback. stop clears decodeCallback, and start sets it again from this.
     */
    private DecodeCallback callback;
    /**
     * Side of the square scan area in surface pixels; start rescales it to preview pixels.
     */
    private int frameSize;
    /**
     * A single thread, so decodes run one after another in the order frames arrive.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private Reader decoder;
    private ResultParser resultParser;

    private Rect frameRect;
    private Point previewSize;
    /**
     * Volatile because the camera callback thread sets it, the executor thread clears it, and
     * requestOneShotPreview reads it.
     */
    private volatile boolean previewBusy = false;

    private AutoFocusTimer autoFocusTimer;

    private final Camera.PreviewCallback previewCallback = (bytes, camera) -> onPreviewFrame(bytes, camera);

    /**
     * Marks a decode as pending before queuing it, so requestOneShotPreview registers no second
     * callback until DecodeTask clears the flag.
     */
    private void onPreviewFrame(byte[] bytes, Camera camera) {
        previewBusy = true;
        DecodeTask task = new DecodeTask(bytes);
        executor.execute(task);
    }

    /**
     * Does nothing if already open. Camera.open opens the first back-facing camera.
     */
    public void start(SurfaceHolder holder, int rotation) {

        if (camera != null) {
            return;
        }

        camera = Camera.open();
        decodeCallback = callback;

        Rect rect = holder.getSurfaceFrame();
        // Puts the long side first so expectSize.x is always the long edge; a 1080x1920 portrait
        // surface becomes 1920x1080.
        boolean isPortrait = rect.width() < rect.height();
        Point expectSize = new Point(rect.width(), rect.height());
        if (isPortrait) {
            expectSize.set(rect.height(), rect.width());
        }

        previewSize = com.google.zxing.client.android.camera.CameraConfigurationUtils.findBestPreviewSizeValue(camera.getParameters(), expectSize);

        Camera.Parameters parameters = camera.getParameters();
        // If the camera rejects the chosen size, previewSize is reset to the size the camera
        // actually uses, so the crop below matches the delivered frames.
        try {
            parameters.setPreviewSize(previewSize.x, previewSize.y);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("ZxingDecoder", "initCamera: set preview size failed");
            Camera.Size previewCamSize = camera.getParameters().getPreviewSize();
            previewSize.set(previewCamSize.width, previewCamSize.height);
        }

        frameRect = new Rect();
        // Rescales by the ratio of preview width to surface width, multiplying first to keep
        // integer precision: frameSize 600, preview 1280 wide, surface 1920 gives 600*1280/1920 =
        // 400.
        int actualFrameSize = frameSize * previewSize.x / expectSize.x;
        camera.setDisplayOrientation(rotation);
        // Centers the square in the preview: for 1280x720 and 400 this gives left 440, top 160,
        // right 840, bottom 560.
        frameRect.set((previewSize.x - actualFrameSize) / 2, (previewSize.y - actualFrameSize) / 2, (previewSize.x + actualFrameSize) / 2, (previewSize.y + actualFrameSize) / 2);


        // A failure here is only logged; the camera stays open and camera stays non-null.
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e("ZxingDecoder", "initCamera: set holder " + e);
        }
    }

    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * Synchronized with requestOneShotPreview, so a frame callback cannot be registered on a
     * camera being released.
     */
    public synchronized void stop() {

        if (camera == null) {
            return;
        }

        // The timer is cancelled before release, so its task stops calling autoFocus on this
        // camera.
        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            autoFocusTimer = null;
        }

        camera.release();
        camera = null;
        decodeCallback = null;
    }

    /**
     * Delivers at most one frame per call; the caller must call again, for example after onFailed,
     * to scan the next frame.
     */
    public synchronized void requestOneShotPreview() {
        if (camera == null || previewBusy) {
            return;
        }
        camera.setOneShotPreviewCallback(previewCallback);
    }

    public void startPreview() {

        if (camera == null) {
            return;
        }

        camera.startPreview();
        // The guard keeps repeated startPreview calls from creating a second autofocus timer;
        // stopPreview clears it so the next start makes a new one.
        if (autoFocusTimer == null) {
            autoFocusTimer = new AutoFocusTimer(camera);
            autoFocusTimer.start();
        }
    }

    public void stopPreview() {

        if (camera == null) {
            return;
        }

        camera.stopPreview();

        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            autoFocusTimer = null;
        }
    }

    public interface DecodeCallback {
        void onDecoded(ParsedResult result);

        void onFailed();
    }

    /**
     * Triggers autoFocus on a Timer thread and ignores the focus result; a RuntimeException from
     * the camera is only logged.
     */
    private static class AutoFocusTimer implements Camera.AutoFocusCallback {

        Camera camera;
        private final TimerTask focusTask;

        AutoFocusTimer(Camera cam) {

            camera = cam;
            focusTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        camera.autoFocus(AutoFocusTimer.this);
                    } catch (RuntimeException e) {
                        Log.e("ZxingDecoder", "autoFocusTask " + e);
                    }
                }
            };
        }

        public void start() {
            // Runs the first focus at once, then every 1000 ms.
            new Timer().schedule(focusTask, 0, 1000);
        }

        public void cancel() {
            focusTask.cancel();
        }


        @Override
        public void onAutoFocus(boolean success, Camera camera) {

        }
    }

    private class DecodeTask implements Runnable {
        byte[] data;

        DecodeTask(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            // Reads data as a YUV frame of previewSize and keeps only frameRect; the final false
            // means no horizontal mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.x, previewSize.y,
                    frameRect.left, frameRect.top, frameRect.width(), frameRect.height(), false);
            com.google.zxing.BinaryBitmap bitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
            ParsedResult result = null;
            // Any decoder exception, including finding no code, leaves result null. With the
            // WifiResultParser, parse returns null for codes that are not Wi-Fi configurations, so
            // those also end in onFailed.
            try {
                Result raw = decoder.decode(bitmap);
                if (resultParser == null) {
                    result = ResultParser.parseResult(raw);
                } else {
                    result = resultParser.parse(raw);
                }
            } catch (Exception e) {
                // decoding failed; reported as no result below
            }
            // Cleared before the callback runs, so the callback may call requestOneShotPreview at
            // once.
            previewBusy = false;
            // Read once: stop may clear the field on another thread meanwhile.
            DecodeCallback decodeCallback = CameraScanner.this.decodeCallback;
            if (decodeCallback != null) {
                if (result == null) {
                    decodeCallback.onFailed();
                } else {
                    decodeCallback.onDecoded(result);
                }
            }
        }
    }


    /**
     * Each setter changes the single scanner instance, and build returns that same instance every
     * time.
     */
    public static class Builder {

        private final CameraScanner scanner;

        /**
         * The default decoder is MultiFormatReader. setFormat replaces it only for QR_CODE.
         */
        Builder() {
            scanner = new CameraScanner();
            scanner.decoder = new MultiFormatReader();
        }

        CameraScanner build() {
            return scanner;
        }

        Builder setFormat(com.google.zxing.BarcodeFormat format) {

            if (format == com.google.zxing.BarcodeFormat.QR_CODE) {
                scanner.decoder = new com.google.zxing.qrcode.QRCodeReader();
            }
            return this;
        }

        Builder setCallback(DecodeCallback callback) {
            scanner.callback = callback;
            return this;
        }

        Builder setFrameSize(int size) {

            scanner.frameSize = size;
            return this;
        }

        /**
         * With this parser, only codes that parse as Wi-Fi network settings reach onDecoded.
         */
        Builder useResultParser() {
            scanner.resultParser = new WifiResultParser();
            return this;
        }
    }
}
