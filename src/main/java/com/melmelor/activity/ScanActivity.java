/*
 * Scans a QR code with the camera and returns the Wi-Fi credentials it contains to the calling
 * activity. A CameraScanner is built when the preview surface is first created. It is started with
 * a rotation derived from the display, and asks for one decode at a time. A failed decode asks for
 * another; a Wi-Fi result returns the SSID and password with RESULT_OK and finishes. The back
 * button finishes with RESULT_CANCELED, and the scanner is stopped when the surface is destroyed
 * and again in onDestroy.
 */
package com.melmelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.bms.bmspix.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * 二维码扫描activity
 */
public class ScanActivity extends Activity  {
    /**
     * Null until the first surfaceCreated. After that the same scanner is reused for any recreated
     * surface.
     */
    private CameraScanner scanner = null;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (null == scanner) {
                CameraScanner.Builder builder = new CameraScanner.Builder();
                builder.useResultParser();
                // Uses the same qrcode_regionwidth dimension as the window drawn by ScanMaskView,
                // so the decode area matches the window on screen.
                builder.setFrameSize(getResources().getDimensionPixelSize(R.dimen.qrcode_regionwidth));
                builder.setCallback(scanCallback);
                builder.setFormat(BarcodeFormat.QR_CODE);
                scanner = builder.build();
            }

            // 启动扫码
             scanner.start(holder, getCameraRotation(ScanActivity.this));
             // 启动预览
             scanner.startPreview();
             // 请求解码
             scanner.requestOneShotPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops the scanner only while its camera is open.
            if (null != scanner && scanner.isCameraOpen()) {
                // 停止预览
                scanner.stopPreview();
                // 停止扫码
                scanner.stop();
            }
        }
    };

    private final CameraScanner.DecodeCallback scanCallback = new CameraScanner.DecodeCallback() {
        @Override
        public void onDecoded(ParsedResult result) {
            // Only a WifiParsedResult is returned. For other types, no further decode is requested here.
            if (result instanceof WifiParsedResult) {
                WifiParsedResult resp = (WifiParsedResult)result;
                // 依据扫描结果获取wifi信息，并返回结果给父activity
                returnResult(resp.getSsid(), resp.getPassword());
            }
        }

        @Override
        public void onFailed() {
            //继续下一次解码
            scanner.requestOneShotPreview();
        }
    };

    private void bindViews() {
        SurfaceView surfaceView = findViewById(R.id.scan_view);
        surfaceView.getHolder().addCallback(surfaceCallback);

        ImageButton scanBack = findViewById(R.id.btn_back);
        scanBack.setOnClickListener(this::onBackClicked);
    }

    private void returnResult(String ssid, String password) {
        Intent intent = new Intent();
        // The caller reads the result from the extras "SSID" and "Password".
        intent.putExtra("SSID", ssid);
        intent.putExtra("Password", password);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Example: a phone that is portrait in its natural orientation, at ROTATION_0, is taller than
     * wide, so the result stays 90. A device whose natural orientation is landscape is wider than
     * tall at ROTATION_0, so the mismatch adds 270: (90 + 270) % 360 = 0.
     */
    private int getCameraRotation(Context context) {
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        int rotation = 0;
        int verticalOfNatureDevice = 0;
        switch (display.getRotation()) {
            // Any unexpected rotation value is handled like ROTATION_0.
            default:
            case Surface.ROTATION_0:
                rotation = 90;
                verticalOfNatureDevice = 1;
                break;
            case Surface.ROTATION_90:
                rotation = 0;
                verticalOfNatureDevice = 0;
                break;
            case Surface.ROTATION_180:
                rotation = 270;
                verticalOfNatureDevice = 1;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                verticalOfNatureDevice = 0;
                break;
        }

        boolean isVertical = display.getHeight() > display.getWidth();
        if (verticalOfNatureDevice != (isVertical ? 1 : 0)) {
            rotation += 270;
            rotation %= 360;
        }

        return rotation;
    }

    private void onBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
        // needed for setStatusBarColor to take effect.
        getWindow().clearFlags( WindowManager.LayoutParams. FLAG_TRANSLUCENT_STATUS);
        getWindow(). addFlags(WindowManager.LayoutParams. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theme_background));

        setContentView(R.layout.lyt_scan);
        bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Calls stop whenever a scanner was ever built, even if surfaceDestroyed has already
        // stopped it.
        if (null != scanner) {
            scanner.stop();
        }

        super.onDestroy();
    }
}
