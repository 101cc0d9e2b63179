/*
 * Shows the cameras found by the camera library, plus supported USB devices, in a grid, keeps
 * their thumbnails current and hands the chosen camera to the host activity through
 * CameraActionListener. startPolling and stopPolling bracket visibility. Starting sets the library
 * callback, registers the Wi-Fi receiver and schedules a task that captures one preview per
 * second, camera after camera; stopping cancels the task and unregisters the receiver. enumCameras
 * sets camCount from the library, and reloadCameras must follow it to rebuild the cameras list and
 * the cameraMap lookup. Adapter clicks and touches arrive as messages on FragmentHandler, which
 * routes them to openSettings, selectCamera or the pause flag.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.activity.AddCameraPopup;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.VisibilityState;
import com.melmelor.util.Logger;
import com.melmelor.util.ThreadUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 相机列表 Fragment
 * 负责相机列表的展示、刷新、预览、设置等功能。
 */
public class CameraListFragment extends Fragment {
    // 静态资源，相机库实例
    public static TpLib camLib = null;
    // 主界面根视图
    private View rootView;
    // 二维码按钮
    private ImageButton qrButton;
    // 添加相机按钮
    private ImageButton addButton;
    // 下拉刷新控件
    private SwipeRefreshLayout swipeRefresh;
    // 相机列表适配器
    private CameraListAdapter adapter;
    // 相机数据列表
    private final ArrayList<CameraItem> cameras = new ArrayList<>();
    // 相机缓存，便于快速查找
    private final LinkedHashMap<String, CameraItem> cameraMap = new LinkedHashMap<>();
    // 相机数量
    private int camCount = 0;
    // 是否忽略相机更新
    private boolean ignoreUpdates = false;
    // Fragment可见状态
    private VisibilityState state = VisibilityState.STATE_UNCERTAIN;
    // 事件监听器
    private CameraActionListener listener;
    // 权限拒绝计数
    private int permissionDenyCount = 0;
    // USB设备管理器
    private final UsbMonitor usbMonitor;
    // USB相机监听器
    private final UsbMonitor.OnUsbDeviceListener usbListener;
    // 消息处理器
    private final FragmentHandler handler = new FragmentHandler(this);
    // Wi-Fi状态广播接收器
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the network-state action is registered, so any other action falls through
            // untouched.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a change into the connected state triggers a rescan; a disconnect leaves
                // the list as it was until the next refresh.
                if (info.isConnected()) {
                    // 网络连接时重新枚举和刷新相机
                    enumCameras();
                    // reloadCameras reads camCount, so enumCameras has to run first.
                    reloadCameras();
                }
            }
        }
    };
    // 预览轮询任务
    private Future<?> pollTask;
    // 预览刷新任务
    private final Runnable previewRunnable = new Runnable() {
        // cameraIndex lives in the runnable and survives between runs, which gives a round robin:
        // with three cameras the runs visit 0, 1, 2 and then wrap back to 0.
        int cameraIndex = 0;
        @Override
        public void run() {
            // 忽略预览更新时直接返回
            if (ignoreUpdates) {
                // While a finger is down or settings are open, the tick is skipped without
                // advancing cameraIndex, so rotation resumes on the same camera.
                return;
            }
            if (camCount > 0) { // 仅在有相机时执行
                // camCount can shrink after a rescan, so an index left over from a larger count is
                // reset to 0 instead of being passed to the library.
                if (cameraIndex >= camCount) { // 防止越界
                    cameraIndex = 0; // 重置索引
                }
                // 切换到当前索引的相机并抓拍预览
                if (camLib.ChangeActiveCamera(cameraIndex)) {
                    // The picture does not come back here; it arrives later as message 1412 on the
                    // callback set in startPolling.
                    camLib.CapturePreviewImg();
                }
                // The index advances even when switching fails, so one camera that won't switch
                // does not stall the rotation.
                cameraIndex++;
            }
        }
    };
    // 无相机时显示的 demo 图像
    public static Bitmap demoBitmap = null;
    // 构造函数
    public CameraListFragment() {
        // 获取USB相机管理器，监听USB设备和权限变化
        usbMonitor = MyApp.usbMonitor;
        // Built once here; onResume adds it to the monitor and onPause removes it.
        usbListener = new UsbMonitor.OnUsbDeviceAdapter() {
            @Override
            public void onAttach(android.hardware.usb.UsbDevice device) {
                // 重新刷新相机
                reloadCameras();

            }

            @Override
            public void onPermissionResult(final android.hardware.usb.UsbDevice device, boolean hasPermission) {
                // USB设备权限变化，若有权限则打开设备
                CameraItem cam = null;
                // 查找与设备匹配的相机项
                for (CameraItem item : cameras) {
                    // CameraItem.equals accepts a UsbDevice and compares it with the item's own
                    // device, so this finds the USB entry built in reloadCameras.
                    if (item.equals(device)) {
                        cam = item;
                        break;
                    }
                }
                // A denied request and a device that is not in the list both take the else branch.
                if (cam != null && hasPermission) {
                    try {
                        // 尝试打开USB会话并通知监听器
                        cam.setSession(usbMonitor.openDevice(device));
                        // The session is stored on the item before the host sees it, so the host
                        // can read it back with getSession.
                        CameraListFragment.this.listener.onCameraSelected(cam);
                    } catch (IllegalStateException e) {
                        // 打开失败提示用户
                        Logger.getInstance().showToast(getResources().getString(R.string.str_retry));
                    }
                } else {
                    // 权限拒绝，提示用户授权
                    if (permissionDenyCount++ > 0) {
                        // permissionDenyCount++ > 0 is false on the first pass, so the first
                        // denial is silent, the second shows the dialog, and the counter then
                        // restarts at 0.
                        MainActivity.showAlertDialog(getActivity(), R.string.str_usb_permission_deny, null);
                        permissionDenyCount = 0;
                    }
                }
            }

            @Override
            public void onDetach(android.hardware.usb.UsbDevice device) {
                // 支持的相机设备变化时刷新相机列表
                if (camLib.isSupportCam(device.getVendorId(), device.getProductId()) > 0) {
                    // Only a positive result from isSupportCam triggers a reload, so detaching any
                    // other USB device leaves the list alone.
                    reloadCameras();
                }
            }
        };
    }

    // 枚举相机
    private void enumCameras() {
        // Only the count changes here; the list and the map change in reloadCameras.
        camCount = camLib.EnumCams();
    }

    // 注册Wi-Fi广播接收器
    private void registerWifiReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Each call registers the receiver again; the state checks in startPolling and stopPolling
        // keep registration and unregistration paired.
        getContext().registerReceiver(wifiReceiver, f);
    }

    // 刷新相机列表，更新UI和数据
    private synchronized void reloadCameras() {
        // cameras is the adapter's own list, so it is emptied and refilled in place. synchronized
        // keeps two reloads on this fragment from interleaving.
        cameras.clear();
        // 存放新相机数据的列表
        ArrayList<CameraItem> newCameras = new ArrayList<>();

        // 遍历相机数量，更新或添加相机项
        for (int i = 0; i < camCount; i++) {
            String camID = camLib.GetCamID(i);
            String camName = camLib.GetCamName(i);
            boolean supSTA = camLib.GetSupportSTA(i);
            boolean preview = camLib.GetSupportPreview(i);

            // A camera already known by ID keeps its item, so a thumbnail set earlier survives the
            // reload; only the index, name and flags are refreshed.
            if (cameraMap.containsKey(camID)) {
                // 如果相机已存在，则更新相机项
                CameraItem camera = cameraMap.get(camID);
                camera.setIndex(i);
                camera.setName(camName);
                camera.setCameraId(camID);
                camera.setSupportSta(supSTA);
                camera.setSupportPreview(preview);
                cameras.add(camera);
            } else {
                // 如果相机不存在，则添加新的相机项
                CameraItem cam = new CameraItem(camName, null);
                // A new item has no thumbnail until a 1412 message for its ID arrives.
                cam.setIndex(i);
                cam.setName(camName);
                cam.setCameraId(camID);
                cam.setThumbnail(null);
                cam.setSupportSta(supSTA);
                cam.setSupportPreview(preview);
                // 将新相机项添加到新相机列表中
                newCameras.add(cam);
                // 设置相机项的忙碌状态
                boolean isBusy = MyApp.dataCache.getDefaultPreferences().getBoolean(cam.getCameraId(), false);
                // The busy flag is read from default preferences keyed by the camera ID and is
                // false when no entry exists.
                cam.setBusy(isBusy);
            }
        }

        // 遍历USB设备列表，添加支持的USB相机项
        for (android.hardware.usb.UsbDevice usbDevice:usbMonitor.getDeviceList()) {

            CameraItem usbCam = null;
            // 检查USB设备是否是支持的相机
            int type = camLib.isSupportCam(usbDevice.getVendorId(), usbDevice.getProductId());
            // Types 8192 and 8193 differ only in where the name comes from; any other result
            // leaves the device out of the list.
            if (type == 8192) {
                // 使用相机库提供的名称
                usbCam = new CameraItem(usbDevice, camLib.getUsbCameraName(usbDevice.getVendorId(), usbDevice.getProductId()), type);
                cameras.add(usbCam);
            } else if (type == 8193) {
                // 使用设备的产品名称
                usbCam = new CameraItem(usbDevice,usbDevice.getProductName(), type);
                cameras.add(usbCam);
            }

        }

        // 清空相机Map，更新相机列表
        cameraMap.clear();
        // Known cameras come first, then USB devices, then newly seen library cameras, so new
        // library entries land at the end of the grid.
        cameras.addAll(newCameras);

        // 更新相机Map，将相机项存入Map
        for (CameraItem camera : cameras) {
            // The map is rebuilt from the final list, so a 1412 message can find any listed item
            // by its ID.
            cameraMap.put(camera.getCameraId(), camera);
        }

        // The demo entry is added only when neither the library nor USB produced anything.
        if (cameras.size() == 0) {
            // 如果相机列表为空，则加载demo图片
            if (demoBitmap == null) {
                // demoBitmap is static, so the resource is decoded once and shared by later
                // reloads and instances.
                int demoId = getResources().getIdentifier("demo", "drawable", Objects.requireNonNull(getContext()).getPackageName());
                DisplayMetrics dm = getResources().getDisplayMetrics();
                demoBitmap = loadDemoBitmap(demoId, dm.widthPixels, dm.heightPixels);
            }
            Matrix matrix = new Matrix();
            // The cached image is scaled to a tenth on each reload; for example, 1080 by 1920
            // becomes 108 by 192.
            matrix.postScale(0.1f, 0.1f);
            Bitmap demo = Bitmap.createBitmap(demoBitmap, 0, 0, demoBitmap.getWidth(), demoBitmap.getHeight(), matrix, true);
            // 将demo相机项添加到相机列表中
            CameraItem demoCamera = new CameraItem("CameraDemo", demo);
            // Disabled, so the adapter hides its settings button; because it has a thumbnail, the
            // constructor already set supportPreview.
            demoCamera.setEnabled(false);
            demoCamera.setCameraId("CameraDemo");
            cameras.add(demoCamera);
        }

        // 通知适配器数据更新
        adapter.notifyDataSetChanged();
    }

    private Bitmap loadDemoBitmap(int demoId, int w, int h) {
        Bitmap demo = null;
        TypedValue value = new TypedValue();
        InputStream in = getResources().openRawResource(demoId, value);
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        try {
            // The options are left at their defaults, so the image is decoded at full size with no
            // downsampling.
            demo = BitmapFactory.decodeStream(in, null, bfo);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return demo;
    }

    // 根据屏幕大小和设备类型更新GridView布局
    private void updateGridLayout() {
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.camera_width);
        int btnWidth = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        // Screens narrower than 600 dp use the smaller horizontal margin.
        int hMargin = MainActivity.screenWidthDp < 600
                ? getResources().getDimensionPixelSize(R.dimen.camItem_horizon_margin)
                : getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);

        // 计算按钮的总宽度
        int totalButtonsWidth = btnWidth * 2;

        // 计算总间距
        int marginsSum = hMargin * 7;

        // 计算实际可用宽度
        int usableWidth = MainActivity.screenMaxPx - totalButtonsWidth - marginsSum;

        // 单列宽度
        int columnWidth = usableWidth / 4;

        GridView grid = rootView.findViewById(R.id.grid_camlist);

        // With screenMaxPx 1280, btnWidth 60, hMargin 20 and itemWidth 300, usableWidth is 1020
        // and columnWidth is 255. That is below 300, so num = (int)(3.4 + 0.5) = 3 and itemWidth =
        // (1280 - 120 - 120) / 3 = 346. With screenMinPx 720 the cap is 680. 346 is at least 340,
        // so the margin becomes 187.
        if (columnWidth < itemWidth) {
            // 计算单行GridView可放置的item数量
            int num = (int) (4.0f * columnWidth / itemWidth + 0.5);
            // Rounding gives 0 when a column is under an eighth of itemWidth, so at least one
            // column is kept.
            if(num < 1) num = 1;
            grid.setNumColumns(num);

            // 重新计算item宽度
            itemWidth = (MainActivity.screenMaxPx - totalButtonsWidth - ((num) + 3) * hMargin) / num;
            // item 最大宽度为短边减去两侧边距
            int itemMaxWidth = MainActivity.screenMinPx - hMargin*2;
            // 取两者中的较小值
            int finalItemWidth = Math.min(itemWidth, itemMaxWidth);
            // After recomputing, each of num cells shares the long side minus two button widths
            // and num plus three margins, capped by the short side.
            adapter.setItemSize(finalItemWidth);
            // 重新计算item间距
            if (finalItemWidth >= (MainActivity.screenMinPx-hMargin*2)/2) {
                // Once a cell takes at least half of the short side, the top and bottom margin
                // becomes half of what the cell leaves of that side.
                adapter.setItemMargin((MainActivity.screenMinPx-finalItemWidth)/2);
            }
        } else {
            // When four columns fit, the column width is used as is and itemMargin keeps whatever
            // value it had before.
            adapter.setItemSize(columnWidth);
            grid.setNumColumns(4);
        }
    }

    // 初始化视图和数据
    private void initViews() {
        // The static library reference is set here; the polling task and callbacks that use it
        // start later, in onResume.
        camLib = TpLib.getInstance();
        qrButton = rootView.findViewById(R.id.btn_qr);
        addButton = rootView.findViewById(R.id.btn_add);
        swipeRefresh = rootView.findViewById(R.id.lyt_refresh);
        // The adapter shares the cameras list and posts to this fragment's handler, so taps come
        // back through FragmentHandler.
        adapter = new CameraListAdapter(getContext(), cameras, handler);
        GridView gridView = rootView.findViewById(R.id.grid_camlist);
        // Must follow the adapter's creation, because it sets the item size on the adapter.
        updateGridLayout();
        gridView.setAdapter(adapter);
    }

    // 处理手指按下等预览暂停消息
    private void handlePauseMessage(int fingerState) {
        // arg1 0 (finger down) pauses preview rotation, and any other value resumes it.
        setIgnoreUpdates(fingerState);
    }

    // 打开设置弹窗
    private void openSettings(int position) {
        // Preview rotation pauses while the dialog is open, and onSettingsClosed clears the flag.
        // The camera's library index is passed, not its grid position.
        ignoreUpdates = true;
        camLib.ChangeActiveCamera(cameras.get(position).getIndex());

        CameraItem cam = cameras.get(position);
        SettingsDialogFragment dialog = new SettingsDialogFragment(cam);
        // The tag names this dialog within the fragment manager.
        dialog.show(getFragmentManager(), "CamSettingDialogFragment");

        // Dismissal is the only path that clears ignoreUpdates after openSettings set it.
        dialog.setOnDismissListener(dialogInterface -> onSettingsClosed(cam, dialogInterface));
    }

    // 选择相机并启动
    private void selectCamera(int position) {
        startCamera(position);
    }

    // 设置弹窗关闭回调
    private void onSettingsClosed(CameraItem cam, DialogInterface dialogInterface) {
        ignoreUpdates = false;
        if (listener != null) {
            listener.onSettingsDismissed(cam);
        }
    }

    // 添加相机按钮点击事件
    private void onAddClick(View v) {
        showAddPopup();
    }

    // 显示添加相机弹出窗口
    private void showAddPopup() {
        // The popup is 1.3 times the popup width plus the arrow; for example, 400 and 20 give 540.
        // If that reaches the short screen side, it falls back to the plain popup width.
        double width = this.getContext().getResources().getDimensionPixelSize(R.dimen.popWindow_width)*1.3 +
                this.getContext().getResources().getDimensionPixelSize(R.dimen.arrow_size);
        if (width >= MainActivity.screenMinPx) {
            width = getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        }
        AddCameraPopup popup = new AddCameraPopup(getContext(), (int)width, (int)width);
        // The negative x offset opens the popup to the left of the button; the y offset lifts it
        // by half the button width and half the popup height.
        popup.showAsDropDown(addButton, -popup.getWidth(), -addButton.getWidth() / 2 - popup.getHeight() / 2);
        popup.setOutsideTouchable(false);
        // The popup takes over the library's camera handler; restarting the polling when it closes
        // hands the handler back and reloads the list.
        popup.setOnDismissListener(() -> { stopPolling(); startPolling(); });
    }

    /**
     * 开始相机轮询
     * 若状态已为显示则不执行任何操作
     * 否则设置状态为显示，并启用相机轮询
     * 同时注册一个Handler来监听相机状态变化，并在接收到相应消息时重新枚举和重新加载相机
     * 注册Wi-Fi接收器和执行相机枚举与重新加载操作
     */
    @SuppressLint("HandlerLeak")
    private void startPolling() {
        // The state guard makes repeated calls from onResume and onHiddenChanged harmless and
        // keeps the receiver registered only once.
        if (state == VisibilityState.STATE_SHOW) {
            return;
        }
        state = VisibilityState.STATE_SHOW;
        setPollingEnabled(true);
        // A Handler built without a looper binds to the calling thread's looper, so message 1411
        // leads to enumeration and reload there.
        Handler enumHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                enumCameras();
                reloadCameras();
            }
        };

        camLib.setCamCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // An empty message is enough, since enumHandler ignores what it receives.
                Message m = new Message();
                switch (msg.what) {
                    case 1411:
                        enumHandler.sendMessage(m);
                        break;
                    case 1412:
                        if (cameraMap == null || adapter == null) {
                            return;
                        }
                        Bundle data = msg.getData();
                        String camID = data.getString("CameraID");
                        // The image bytes are stored in the bundle under the camera ID itself,
                        // which is read first from the CameraID key.
                        byte[] imageData = data.getByteArray(camID);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        // Frames for an ID not in the map, such as a camera removed since the last
                        // reload, are dropped.
                        CameraItem cameraItem = cameraMap.get(camID);
                        if (cameraItem == null) {
                            return;
                        }
                        cameraItem.setThumbnail(bitmap);
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });

        // The receiver is registered and the list loaded right away, so the grid fills without
        // waiting for the first library message.
        registerWifiReceiver();
        enumCameras();
        reloadCameras();
    }

    /**
     * 设置相机相关任务的启用状态
     * 此方法控制相机任务是否应该启动或停止根据提供的参数
     * 如果启用且当前没有有效任务，则重新安排任务；如果禁用且有有效任务，则取消任务
     * 同时，如果任务被禁用，将清空任务引用
     *
     * @param enabled 控制任务是否应该启用的布尔值。true表示启用任务，false表示禁用任务。
     */
    private void setPollingEnabled(boolean enabled) {
        // The isCancelled check also catches a task cancelled elsewhere, as in startCamera, so
        // enabling then schedules a fresh one.
        if (enabled && (pollTask == null || pollTask.isCancelled())) {
            // The first run comes after 2 seconds, then one every second.
            pollTask = ThreadUtil.schedulePeriodic(previewRunnable, 2L, 1L, TimeUnit.SECONDS);
        }

        // A task already cancelled, as by startCamera, keeps its reference here.
        if (!enabled && pollTask != null && !pollTask.isCancelled()) {
            pollTask.cancel(true);
            pollTask = null;
        }
    }

    /**
     * 停止相机轮询的过程，仅当当前状态不为隐藏时生效
     */
    private void stopPolling() {
        if (state == VisibilityState.STATE_HIDE) {
            return;
        }
        state = VisibilityState.STATE_HIDE;
        setPollingEnabled(false);
        // Undoes the registration from startPolling; the STATE_HIDE guard prevents a second
        // unregister.
        getContext().unregisterReceiver(wifiReceiver);
    }

    // 根据选中索引启动相机
    private void startCamera(int index) {
        // Preview capture stops before the camera opens. It restarts only when
        // setPollingEnabled(true) runs again, which takes a stopPolling followed by a
        // startPolling.
        pollTask.cancel(true);
        CameraItem cameraItem = null;
        if (cameras != null && cameras.size() > 0) {
            // 根据索引获取相机项
            cameraItem = cameras.get(index);
            if (cameraItem == null) {
                // 如果相机项为空，则直接返回
                return;
            }
            // Only USB entries open a session here; library cameras are passed on unchanged.
            if (cameraItem.getUsbDevice() != null) {
                // If opening fails, the method returns without telling the listener.
                try {
                    // 尝试打开USB设备
                    cameraItem.setSession(usbMonitor.openDevice(cameraItem.getUsbDevice()));
                } catch (IllegalStateException e) {
                    // 打开失败则直接返回
                    return;
                }
            }
        }
        // 通知监听器相机被选中
        if (listener != null) {
            // When the list is empty, the listener receives null.
            listener.onCameraSelected(cameraItem);
        }
    }

    // 设置是否忽略相机更新
    private void setIgnoreUpdates(int fingerState) {
        if (fingerState == 0) {
            ignoreUpdates = true;
        } else {
            ignoreUpdates = false;
        }
    }

    // 绑定按钮事件监听器
    private void bindListeners() {
        qrButton.setOnClickListener(qrClickListener);
        addButton.setOnClickListener(addClickListener);
        swipeRefresh.setOnRefreshListener(refreshListener);
    }

    // 二维码按钮点击监听器
    private final View.OnClickListener qrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 读取二维码回调
            if (CameraListFragment.this.listener != null) {
                CameraListFragment.this.listener.onQrClick();
            }
        }
    };
    // 添加按钮点击监听器
    private final View.OnClickListener addClickListener = this::onAddClick;
    // 下拉刷新监听器
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            enumCameras();
            reloadCameras();
            // The reload runs in this call, so the spinner can be cleared right after it.
            swipeRefresh.setRefreshing(false);
        }
    };

    @Override
    public void onDetach() {
        // Cleared so that callbacks arriving after detach find no host; the code that uses it
        // checks for null first.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            startPolling();
        } else {
            stopPolling();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The USB listener is removed on every pause, but polling stops only when the fragment is
        // visible, since onHiddenChanged already stopped it for a hidden fragment.
        usbMonitor.removeListener(usbListener);
        if (!this.isHidden()) {
            stopPolling();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause.
        usbMonitor.addListener(usbListener);
        // A hidden fragment does not poll; onHiddenChanged starts polling when it is shown.
        if (!this.isHidden()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        // 当Fragment被添加到Activity时执行
        super.onAttach(context);

        try {
            // The host activity must implement CameraActionListener; otherwise attaching fails.
            listener = (CameraActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 当需要创建Fragment的视图层次结构时调用
        super.onCreateView(inflater, container, savedInstanceState);
        // 加载fragment布局
        rootView = inflater.inflate(R.layout.lyt_cameralist, container, false);
        // initViews sets the button fields that bindListeners uses, so it must run first.
        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 相机操作监听器接口
     */
    public interface CameraActionListener {
        void onCameraSelected(CameraItem camera);

        void onQrClick();

        void onSettingsDismissed(CameraItem cam);
    }

    /**
     * Fragment消息处理器
     */
    private static class FragmentHandler extends Handler {
        /**
         * 弱引用Fragment对象
         */
        WeakReference<CameraListFragment> fragmentRef = null;

        public FragmentHandler(CameraListFragment fragment) {
            // Held weakly so that queued messages don't keep a destroyed fragment alive.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment is gone, the message is dropped.
            CameraListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // arg1 is the list position for the two adapter actions and the finger state for what
            // 0; any other what is ignored.
            switch (msg.what) {
                case CameraListAdapter.ITEM_SETTINGS:
                    fragment.openSettings(msg.arg1);
                    break;

                case CameraListAdapter.ITEM_SELECT:
                    fragment.selectCamera(msg.arg1);
                    break;

                case 0:
                    fragment.handlePauseMessage(msg.arg1);
                    break;
            }
        }
    }
}
