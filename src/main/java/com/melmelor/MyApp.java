/*
 * Creates the process-wide USB monitor, preferences cache and image store when the application
 * starts and publishes them, along with the application context, through static fields that stay
 * null until onCreate has run. The path helpers put app files under the external app directories
 * when external storage is emulated and under internal storage otherwise.
 */
package com.melmelor;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.melmelor.camlist.UsbMonitor;
import com.melmelor.file.ImageStore;
import com.melmelor.util.PrefsManager;

import java.io.File;

public class MyApp extends Application {
    public static UsbMonitor usbMonitor ;
    public static PrefsManager dataCache;
    public static ImageStore fileManager;
    public static Context appContext;

    public static File getCacheDirectory() {
        return Environment.isExternalStorageEmulated() ? appContext.getExternalCacheDir() : appContext.getCacheDir();
    }

    public static File getFilesDirectory() {
        return Environment.isExternalStorageEmulated() ? appContext.getExternalFilesDir(null) : appContext.getFilesDir();
    }

    public static File getAppFile(String filename) {
        return new File(getFilesDirectory() , filename);
    }
    public static String getAppFilePath(String filename) {
        return getFilesDirectory().toString() + File.separator + filename;
    }

    public static File getFirstImageFile() {
        // Fixed name 000.jpg inside the same files directory that getAppFile uses.
        return getAppFile("000.jpg");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        usbMonitor = new UsbMonitor(this);
        usbMonitor.register();
        dataCache = new PrefsManager(this);
        fileManager = new ImageStore(this);
    }
}
