/*
 * Hosts the main screen, where a tab bar of four image buttons switches between a camera list, a
 * live camera viewer, a file browser and an info page. Each page is a fragment that is added once
 * into main_container and then shown or hidden. Selecting a camera in the list builds a new viewer
 * fragment for it. That fragment is torn down by a USB detach of the current camera, a settings
 * change for another camera or a refresh from the viewer, each of which can send the user back to
 * the list. Startup requests missing permissions and, once storage access exists, starts work on
 * the shared file manager, which is given handler for its messages. Request codes 104 and 105 link
 * the migration and QR scan results back to onActivityResult, and two static helpers build the
 * app's message dialogs.
 */
package com.melmelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import androidx.core.content.ContextCompat;

import com.bms.bmspix.R;
import com.melmelor.activity.AboutFragment;
import com.melmelor.activity.ScanActivity;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.camlist.UsbMonitor;
import com.melmelor.file.BrowserActivity;
import com.melmelor.file.FileFragment;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.PageType;
import com.melmelor.toupview.TpLib;
import com.melmelor.util.Logger;
import com.melmelor.util.ThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends androidx.fragment.app.FragmentActivity implements CameraListFragment.CameraActionListener,
        View.OnClickListener, CameraFragment.PanelListener, FileFragment.OnFileSelectedListener{
    /**
     * Kept across activity instances: it is fetched once through TpLib.getInstance in onCreate,
     * then Init is called on every create and Fini on every destroy.
     */
    public static TpLib tpLib = null;
    /**
     * Filled in onCreate from the display metrics and read by the static dialog helpers to size
     * their windows; screenWidthDp is the short screen side in dp.
     */
    public static int screenWidthDp;
    public static int screenMinPx;
    public static int screenMaxPx;
    /**
     * Camera whose viewer fragment is currently in use; null when none is connected, and
     * mainViewButton is disabled alongside every reset to null.
     */
    private CameraItem currentCamera = null;
    /**
     * Static, so it outlives the activity; onDestroy resets it to PAGE_NONE so that the next
     * instance's first switchPage(PAGE_CAMLIST) in initViews is not skipped as a no-op and the
     * list fragment does get added.
     */
    public static PageType currentPage = PageType.PAGE_NONE;
    /**
     * Created only in onCameraSelected, never by switchPage, so PAGE_TOUPVIEW must only be reached
     * after a camera has been selected.
     */
    private CameraFragment viewerFragment = null;
    private FileFragment browserFragment = null;
    private CameraListFragment cameraListFragment = null;
    private AboutFragment infoFragment = null;
    private ImageView camListButton;
    private ImageView mainViewButton;
    private ImageView fileListButton;
    private ImageView infoButton;
    private FragmentManager fragmentManager;
    private View progressBar;
    private TextView progressText;
    /**
     * URIs returned by the migration started from the storage warning; onActivityResult with
     * request code 104 either restores their names or deletes them, then empties the list.
     */
    private List<Uri> pendingUris = new ArrayList();

    /**
     * Button callbacks for showEditDialog and showAlertDialog; the dialog is dismissed after the
     * chosen method returns.
     */
    public interface DialogCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * Handed to the file manager in onCreate; built with the no-argument constructor, so it runs
     * each message on the looper of the thread that created the activity. Codes other than the
     * three below are ignored.
     */
    @SuppressLint({"HandlerLeak"})
    private final Handler handler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            int i = msg.what;
            if (1445 == i) {
                MainActivity.this.showStorageWarning();
            } else if (1446 == i) {
                MainActivity.this.showReadOnlyError();
            } else if (1444 == i) {
                MainActivity.this.startIndexing();
            }
        }
    };

    /**
     * Must run after setContentView. fragmentManager is assigned before switchPage(PAGE_CAMLIST)
     * because switchPage opens its transaction with it. The main view button starts disabled until
     * a camera is selected, and the progress views start hidden.
     */
    private void initViews() {
        this.camListButton = findViewById(R.id.btn_camlist);
        this.camListButton.setOnClickListener(this);
        this.mainViewButton = findViewById(R.id.btn_mainview);
        this.mainViewButton.setEnabled(false);
        this.mainViewButton.setOnClickListener(this);
        this.mainViewButton.setOnLongClickListener(this::onMainViewLongClick);
        this.fileListButton = findViewById(R.id.btn_filelist);
        this.fileListButton.setOnClickListener(this);
        this.infoButton = findViewById(R.id.btn_info);
        this.infoButton.setOnClickListener(this);
        this.fragmentManager = getSupportFragmentManager();
        switchPage(PageType.PAGE_CAMLIST);
        this.progressBar = findViewById(R.id.index_process_bar);
        this.progressText = findViewById(R.id.index_process_bar_text);
        setIndexing(false);
    }

    /**
     * Asks StorageManager how many bytes can be allocated on the volume holding the app's files
     * directory; if that throws IOException the result stays 0, which formatSize prints as 0B.
     */
    private long getFreeStorageBytes() {
        long free  = 0;
        try {
            StorageManager storage = getApplicationContext().getSystemService(StorageManager.class);
            UUID id = storage.getUuidForPath(getFilesDir());
            free = storage.getAllocatableBytes(id);
        } catch (IOException e) {
        }
        return free ;
    }

    /**
     * Sums the sizes the file manager reports for each URI; an empty list gives 0, which makes
     * showStorageWarning skip its dialog.
     */
    private long totalFileSize(ArrayList<Uri> uris) {
        long size = 0;
        for (Uri uri : uris) {
            size += MyApp.fileManager.queryFileSize(uri);
        }
        return size;
    }
    /**
     * Splits the byte count into whole GB, MB, KB and B, rounds the largest nonzero unit up when
     * the next unit down is over 512, and prints only that unit. For 1,700,000,000 bytes, GB is 1
     * and the remaining 626,258,176 bytes give 597 MB, which is over 512, so the result is 2GB.
     * For 1536 bytes, KB is 1 and B is exactly 512, not over it, so the result is 1KB.
     */
    private String formatSize(long size) {
        long GB  = size / (1024 * 1024 *1024) ;
        long MB  = (size % (1024 * 1024 *1024)) / (1024 * 1024 );
        long KB  = (size % (1024 * 1024)) / (1024);
        long B  = size % (1024 );
        if (GB != 0 ) {
            GB += MB > 512 ? 1 : 0;
        } else if (MB != 0 ) {
            MB += KB > 512 ? 1 : 0;
        } else if (KB != 0 ) {
            KB += B > 512 ? 1 : 0;
        }
        return GB != 0 ? GB + "GB" : (MB != 0 ? MB + "MB" : (KB != 0 ? KB + "KB" : B + "B"));
    }

    private void showReadOnlyError() {
        setIndexing(false);
        this.progressText.setText(getString(R.string.str_index_readonly));
    }

    /**
     * Runs for message code 1445. It shows nothing if the file manager's URIs total 0 bytes.
     * Otherwise the dialog sets their total size against the free space, and confirming starts
     * migrateUris through ThreadUtil.runAsync with request code 104 while the progress views show
     * the copy message. The cancel label stays at the layout default because cancelText is null,
     * and cancelling does nothing.
     */
    private void showStorageWarning() {
        setIndexing(false);
        ArrayList<Uri> uris = MyApp.fileManager.getUris();
        long imageSize = totalFileSize(uris);
        if (imageSize > 0) {
            long freeSpace = getFreeStorageBytes();
            String msg = getString(R.string.str_manager_external_storage)
                    + getString(R.string.str_manager_external_storage1) + formatSize(imageSize)
                    + getString(R.string.str_manager_external_storage2) + formatSize(freeSpace)
                    + getString(R.string.str_manager_external_storage3);
            showEditDialog(this, getString(R.string.str_warn), msg, getString(R.string.str_btn_ok), null,  new DialogCallback() {
                private void migrate(ArrayList<Uri> uris){
                    try {
                        // The returned list is kept so that onActivityResult can finish or undo
                        // the migration when request 104 returns; if the intent sender throws,
                        // only a log line is written and pendingUris keeps its previous contents.
                        pendingUris = MyApp.fileManager.migrateUris(MainActivity.this, uris, 104);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("MainActivity", e.getLocalizedMessage());
                    }
                }
                @Override // com.melmelor.MainActivity.DialogCallback
                public void onCancel() {
                }

                @Override // com.melmelor.MainActivity.DialogCallback
                public void onConfirm() {
                    ThreadUtil.runAsync(() -> migrate(uris));
                    progressText.setText(getString(R.string.str_copy_readonly));
                    setIndexing(true);
                }
            });
        }
    }

    /**
     * Handled for message code 1444: shows the progress views first, then hands the file manager
     * refresh to ThreadUtil.runAsync.
     */
    private void startIndexing() {
        setIndexing(true);
        ThreadUtil.runAsync(() -> MyApp.fileManager.refresh());
    }

    /**
     * From API 23 it uses the activity's own check; on older releases ContextCompat answers the
     * same question.
     */
    private boolean hasCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Always clears the current tab's highlight. The fragment is passed to ft.hide only when it
     * exists and isAdded() is true; PAGE_NONE does nothing.
     */
    private void deactivateCurrentPage(FragmentTransaction ft) {
        Fragment fragment;
        switch (currentPage) {
            case PAGE_CAMLIST:
                this.camListButton.setActivated(false);
                fragment = this.cameraListFragment;
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                break;
            case PAGE_TOUPVIEW:
                this.mainViewButton.setActivated(false);
                fragment = this.viewerFragment;
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                break;
            case PAGE_BROWSER:
                this.fileListButton.setActivated(false);
                fragment = this.browserFragment;
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                break;
            case PAGE_INFO:
                this.infoButton.setActivated(false);
                fragment = this.infoFragment;
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                break;
            default:
                return;
        }
        ft.hide(fragment);
    }

    /**
     * Registered in initViews; it passes the button width to the viewer's side popup and consumes
     * the long click. Long clicks are enabled only while updateMainViewState allows them, and the
     * handler relies on viewerFragment being set.
     */
    private boolean onMainViewLongClick(View v) {
        this.viewerFragment.showSidePopup(this.mainViewButton.getWidth());
        return true;
    }

    /**
     * Called from onCreate when no permission request was needed, or from
     * onRequestPermissionsResult once storage permission is held; the check itself runs through
     * ThreadUtil.runAsync.
     */
    private void initFileIndex() {
        ThreadUtil.runAsync(() -> MyApp.fileManager.checkStorageAccess() );
    }

    /**
     * Gathers every permission not yet granted into a single request with code 100 and returns
     * whether a request was made. Example: with storage held but CAMERA missing, count is 1, so it
     * returns true. onCreate then leaves indexing to onRequestPermissionsResult, which finds
     * storage granted and calls initFileIndex.
     */
    private boolean requestAppPermissions() {
        List<String> perms = new ArrayList<>();
        if (!hasStoragePermission()) {
            perms.add("android.permission.READ_EXTERNAL_STORAGE");
            perms.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (!hasCameraPermission()) {
            perms.add("android.permission.CAMERA");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            perms.add("android.permission.ACCESS_WIFI_STATE");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            perms.add("android.permission.ACCESS_NETWORK_STATE");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            perms.add("android.permission.CHANGE_WIFI_STATE");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            perms.add("android.permission.CHANGE_NETWORK_STATE");
        }
        int count = perms.size();
        if (count > 0) {
            androidx.core.app.ActivityCompat.requestPermissions(this, perms.toArray(new String[count]), 100);
        }
        return count > 0;
    }

    /**
     * Returns at once when the target is already current. Otherwise one transaction hides the old
     * page and shows the new one. List, browser and info fragments are created and added on their
     * first visit and only shown afterwards, so their state is kept between tabs. The info button
     * is visible only on the list and info pages. commit only schedules the transaction, so the
     * fragment changes land after this method returns.
     */
    private void switchPage(PageType target) {
        if (target == currentPage) {
            return;
        }
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
        deactivateCurrentPage(ft);
        switch (target) {
            case PAGE_CAMLIST:
                if (this.cameraListFragment == null) {
                    this.cameraListFragment = new CameraListFragment();
                    ft.add(R.id.main_container, this.cameraListFragment);
                } else {
                    ft.show(this.cameraListFragment);
                }
                this.camListButton.setActivated(true);
                currentPage = target;
                break;
            case PAGE_TOUPVIEW:
                // Relies on onCameraSelected having added viewerFragment; this case never creates
                // it.
                ft.show(this.viewerFragment);
                this.mainViewButton.setActivated(true);
                currentPage = target;
                break;
            case PAGE_BROWSER:
                if (this.browserFragment == null) {
                    this.browserFragment = new FileFragment();
                    ft.add(R.id.main_container, this.browserFragment);
                } else {
                    ft.show(this.browserFragment);
                }
                this.fileListButton.setActivated(true);
                currentPage = target;
                break;
            case PAGE_INFO:
                if (this.infoFragment == null) {
                    this.infoFragment = new AboutFragment();
                    ft.add(R.id.main_container, this.infoFragment);
                } else {
                    ft.show(this.infoFragment);
                }
                this.infoButton.setActivated(true);
                currentPage = target;
                break;
        }
        this.infoButton.setVisibility((currentPage == PageType.PAGE_CAMLIST || currentPage == PageType.PAGE_INFO) ? View.VISIBLE : View.GONE);
        ft.commit();
    }

    /**
     * INVISIBLE rather than GONE keeps the views' layout space, so the surrounding layout does not
     * shift when indexing starts or stops.
     */
    private void setIndexing(boolean visible) {
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.progressText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Acts only for PAGE_TOUPVIEW, which is what setToolsEnabled passes; the selected and
     * long-clickable flags follow enabled, so the side popup opens only while tools are on.
     */
    private void updateMainViewState(PageType target, boolean enabled) {
        if (target == PageType.PAGE_TOUPVIEW) {
            this.mainViewButton.setSelected(enabled);
            this.mainViewButton.setLongClickable(enabled);
        }
    }

    /**
     * Called from the USB monitor listener set in onCreate, and acts only when the detached device
     * equals the current camera. If the viewer page is showing or the activity is resumed, the
     * viewer fragment is removed and, when it was on screen, the list page returns. Otherwise the
     * fragment stays until onCameraSelected replaces it, and onResume later moves a viewer page
     * back to the list. In every matching case the camera is cleared and the main view button
     * disabled.
     */
    public void onUsbDeviceDetached(UsbDevice device) {
        if (this.currentCamera != null && this.currentCamera.equals(device)) {
            boolean resumed = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            if (currentPage == PageType.PAGE_TOUPVIEW || resumed) {
                Logger.getInstance().showToast(getString(R.string.str_error_connect));
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(this.viewerFragment);
                ft.commit();
                this.viewerFragment = null;
                if (currentPage == PageType.PAGE_TOUPVIEW) {
                    switchPage(PageType.PAGE_CAMLIST);
                }
            }
            this.currentCamera = null;
            this.mainViewButton.setEnabled(false);
        }
    }

    boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    @Override // android.app.Activity
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On the viewer page, events go straight to the viewer's onTouch when its touchEnabled
        // flag is set or more than one pointer is down, bypassing normal dispatch to the
        // activity's views; every other case uses normal dispatch.
        if (currentPage == PageType.PAGE_TOUPVIEW && (this.viewerFragment.touchEnabled || event.getPointerCount() > 1)) {
            return this.viewerFragment.onTouch(this.viewerFragment.getView(), event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override // com.melmelor.camlist.CameraListFragment.CameraActionListener
    public void onQrClick() {
        if (!hasCameraPermission()) {
            requestAppPermissions();
        } else {
            startActivityForResult(new Intent(this, ScanActivity.class), 105);
        }
    }

    /**
     * Reselecting the current camera keeps its viewer and just switches to it. A different camera
     * gets a fresh viewer fragment, after the old one is removed if it is added. The removal and
     * the add are committed as two separate transactions, removal first.
     */
    @Override // com.melmelor.camlist.CameraListFragment.CameraActionListener
    public void onCameraSelected(CameraItem camera) {
        this.mainViewButton.setEnabled(true);
        if (!camera.equals(this.currentCamera)) {
            if (this.viewerFragment != null && this.viewerFragment.isAdded()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(this.viewerFragment);
                ft.commit();
            }
            this.viewerFragment = CameraFragment.newInstance(camera);
            FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
            ft2.add(R.id.main_container, this.viewerFragment);
            ft2.commit();
            // This stored clone is what the equals checks in onCameraSelected, onSettingsDismissed
            // and onUsbDeviceDetached compare against.
            this.currentCamera = camera.clone();
        }
        switchPage(PageType.PAGE_TOUPVIEW);
    }

    @Override // com.melmelor.file.FileFragment.OnFileSelectedListener
    public void onItemSelected(int fileIndex) {
        // BrowserActivity receives the chosen position under the extra key index.
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("index", fileIndex);
        startActivity(intent);
    }

    @Override // com.melmelor.camlist.CameraListFragment.CameraActionListener
    public void onSettingsDismissed(CameraItem camera) {
        // Tears the viewer down and returns to the list only when a viewer exists and the
        // dismissed camera differs from the connected one; otherwise nothing changes.
        if (!camera.equals(this.currentCamera) && this.viewerFragment != null) {
            FragmentTransaction ft = this.fragmentManager.beginTransaction();
            ft.remove(this.viewerFragment);
            ft.commit();
            this.mainViewButton.setEnabled(false);
            switchPage(PageType.PAGE_CAMLIST);
            this.currentCamera = null;
        }
    }

    @Override // com.melmelor.toupview.CameraFragment.PanelListener
    public void setToolsEnabled(boolean enabled) {
        updateMainViewState(PageType.PAGE_TOUPVIEW, enabled);
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 105 && resultCode == RESULT_OK) {
            final String ssid = data.getStringExtra("SSID");
            final String pwd = data.getStringExtra("Password");
            if (ssid.isEmpty()) {
                return;
            }
            String content = getResources().getString(R.string.str_alert_connectwlan) + " ' " + ssid + " ' ?";
            DialogCallback onWifiDialog = new DialogCallback() {
                @Override
                public void onConfirm() {
                    new WifiConnector(MainActivity.this).connect(ssid, pwd);
                }
                @Override // com.melmelor.MainActivity.DialogCallback
                public void onCancel() {
                }
            };
            showEditDialog(this, getResources().getString(R.string.str_warn), content, null, null, onWifiDialog);
        } else if (requestCode == 104) {
            if (RESULT_OK == resultCode) {
                if( !pendingUris.isEmpty() ) {
                    MyApp.fileManager.restoreDisplayNames(pendingUris);
                    pendingUris.clear();
                }
            } else if (!pendingUris.isEmpty()) {
                MyApp.fileManager.deleteFiles(pendingUris);
                pendingUris.clear();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // On the browser page the fragment's handleBackPressed is asked first, and when it returns
        // false nothing else happens. In all other cases the home screen is launched instead of
        // finishing, so this activity stays alive in the background.
        if (currentPage == PageType.PAGE_BROWSER && !browserFragment.handleBackPressed()) {
            return;
        }
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        startActivity(main);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        PageType targetPage;
        if (R.id.btn_camlist == v.getId()) {
            targetPage = PageType.PAGE_CAMLIST;
        } else if (R.id.btn_mainview == v.getId()) {
            targetPage = PageType.PAGE_TOUPVIEW;
        } else if (R.id.btn_filelist == v.getId()) {
            targetPage = PageType.PAGE_BROWSER;
        } else if (R.id.btn_info != v.getId()) {
            return;
        } else {
            targetPage = PageType.PAGE_INFO;
        }
        switchPage(targetPage);
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theme_background));
        setContentView(R.layout.lyt_main);
        DisplayMetrics dm =  getResources().getDisplayMetrics();
        // Example: a 1080 x 2400 px display at density 2.625 gives screenMaxPx 2400, screenMinPx
        // 1080 and screenWidthDp 411, so the dialogs use the narrow-screen width rule.
        screenMaxPx = Math.max(dm.widthPixels, dm.heightPixels);
        screenMinPx = Math.min(dm.widthPixels, dm.heightPixels);
        screenWidthDp = (int)(screenMinPx/dm.density);
        if ( null == tpLib ) {
            tpLib = TpLib.getInstance();
        }
        tpLib.Init();
        initViews();
        MyApp.usbMonitor.addListener(new UsbMonitor.OnUsbDeviceAdapter() {
            @Override
            public void onDetach(UsbDevice device) {
                MainActivity.this.onUsbDeviceDetached(device);
            }
        });
        MyApp.fileManager.setHandler(handler);
        if (!requestAppPermissions()) {
            initFileIndex();
        }
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        currentPage = PageType.PAGE_NONE;
        if ( null != tpLib ) {
            tpLib.Fini();
        }
        MyApp.usbMonitor.destroy();
        super.onDestroy();
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
    }

    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100 && hasStoragePermission()) {
            initFileIndex();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override // android.app.Activity
    protected void onResume() {
        if (currentPage == PageType.PAGE_TOUPVIEW && this.currentCamera == null) {
            switchPage(PageType.PAGE_CAMLIST);
        }
        super.onResume();
    }

    @Override // android.app.Activity
    protected void onStop() {
        super.onStop();
    }

    @Override // com.melmelor.toupview.CameraFragment.PanelListener
    public void refreshCamera() {
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
        ft.remove(this.viewerFragment);
        ft.commit();
        this.mainViewButton.setEnabled(false);
        switchPage(PageType.PAGE_CAMLIST);
        this.currentCamera = null;
    }

    @Override // com.melmelor.toupview.CameraFragment.PanelListener
    public void setBarsVisible(boolean visible) {
        findViewById(R.id.tab_menu).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Static so it works with any Context. It reuses panel_edit with the input field hidden, so
     * only a title, a message and two buttons show. A null okText or cancelText keeps the layout's
     * label, and each button calls cb, if one is given, before dismissing. The window is sized
     * after show(): the height is four network_btn_size units, and the width is a quarter of the
     * long screen side when the short side exceeds 500 dp, otherwise 1.5 times the height.
     */
    public static void showEditDialog(Context context, String title, String content, String okText, String cancelText, DialogCallback cb) {
        View v = View.inflate(context, R.layout.panel_edit, null);
        final Dialog dialog = new Dialog(context, R.style.dialog);
        EditText edt = v.findViewById(R.id.edt_input);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleText = v.findViewById(R.id.editTitle_text);
        TextView contentText = v.findViewById(R.id.editNote_text);
        contentText.setText(content);
        titleText.setText(title);
        edt.setVisibility(View.GONE);
        contentText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        Button okBtn = v.findViewById(R.id.btn_ok);
        Button cancelBtn = v.findViewById(R.id.btn_cancel);
        if (okText != null) {
            okBtn.setText(okText);
        }
        if (cancelText != null) {
            cancelBtn.setText(cancelText);
        }
        okBtn.setOnClickListener(v1 -> {
            if (cb != null) {
                cb.onConfirm();
            }
            dialog.dismiss();
        });
        cancelBtn.setOnClickListener(v1 -> {
            if (cb != null) {
                cb.onCancel();
            }
            dialog.dismiss();
        });
        dialog.show();
        TextPaint paint = new TextPaint();
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.popWindow_textSize));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = context.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 4;
        params.width = screenWidthDp > 500 ? screenMaxPx / 4 : (params.height * 3) / 2;
        // Estimates the wrapped line count by dividing the single-line text width at
        // popWindow_textSize by the dialog width and rounding up.
        int lineCount = (int) Math.ceil(paint.measureText(content) / params.width);
        // grow the dialog when the message needs more lines
        if (lineCount + 1 >= 3) {
            // Adds one button unit per line beyond the first. Example on a narrow screen with 100
            // px units: height 400 and width 600. Text measuring 1500 px gives 3 lines, so the
            // height becomes 600 and the width, recomputed from it, 900.
            params.height = context.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * (4 + lineCount - 1);
            params.width = screenWidthDp > 500 ? screenMaxPx / 4 : (params.height * 3) / 2;
        }
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Builds a one-button alert from the same panel_edit layout, with a fixed alert title, the
     * message from a string resource and the cancel button hidden. show() is called only when the
     * owner activity is not finishing. The window size is set in both cases, with the same rule as
     * showEditDialog but no growth for long text.
     */
    public static void showAlertDialog(Activity activity, int msgRes ,DialogCallback cb) {
        View v = View.inflate(activity, R.layout.panel_edit, null);
        if ( null == v )
            return;
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOwnerActivity( activity );
        TextView titleText = v.findViewById(R.id.editTitle_text);
        TextView contentText = v.findViewById(R.id.editNote_text);
        Button okBtn = v.findViewById(R.id.btn_ok);
        Button cancelBtn = v.findViewById(R.id.btn_cancel);
        titleText.setText(activity.getResources().getString(R.string.str_alert));
        titleText.setMinHeight(activity.getResources().getDimensionPixelSize(R.dimen.popWindow_titleHeight));
        contentText.setText(msgRes);
        contentText.setVisibility(View.VISIBLE);
        okBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_mainbtn_background));
        okBtn.setOnClickListener(v1 -> {
            if (cb != null) {
                cb.onConfirm();
            }
            dialog.dismiss();
        });
        cancelBtn.setVisibility(View.GONE);
        Activity owner = dialog.getOwnerActivity();
        if (owner != null && !owner.isFinishing()) {
            dialog.show();
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 4;
        params.width = screenWidthDp > 500 ? screenMaxPx / 4 : (params.height * 3) / 2;
        dialog.getWindow().setAttributes(params);
    }
}
