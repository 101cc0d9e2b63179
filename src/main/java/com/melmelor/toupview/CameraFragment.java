/*
 * Runs the live camera screen: it opens a camera through TpLib on background tasks and moves
 * through a small state chain (open, stream, init params, or demo) carried by a LiveData whose
 * observer runs on the main thread, enabling tools only once that chain finishes. Touch input goes
 * to a gesture detector (double-tap reset, long-press magnifier, tap to toggle the side bars), a
 * scale detector for pinch zoom, and manual single-finger panning, and each path keeps the TpView
 * and GraphicLayer transforms matched. The capture and record buttons call TpLib, and results come
 * back as numeric event codes in onSaveEvent and onRecordEvent, which copy finished files into
 * MediaStore. Side panels are fragments shown one at a time through currentPanel. Settings go to
 * SharedPreferences each time the view hides.
 */
package com.melmelor.toupview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bms.bmspix.R;
import com.melmelor.KeyboardHeightPopup;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.PanelContainer;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.file.ExifAnnotationIo;
import com.melmelor.file.ImageStore;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toolbar.MagnifierView;
import com.melmelor.toolbar.ToolButtonView;
import com.melmelor.toupview.popWindow.AwbPanelFragment;
import com.melmelor.toupview.popWindow.BaseExposurePanelFragment;
import com.melmelor.toupview.popWindow.CalibrationPanel;
import com.melmelor.toupview.popWindow.ColorPanel;
import com.melmelor.toupview.popWindow.ColorPanelFragment;
import com.melmelor.toupview.popWindow.ExposurePanelFragment;
import com.melmelor.toupview.popWindow.FlipPanel;
import com.melmelor.toupview.popWindow.LlexPanel;
import com.melmelor.toupview.popWindow.LightPanel;
import com.melmelor.toupview.popWindow.MiscPanel;
import com.melmelor.toupview.popWindow.BasePanelFragment;
import com.melmelor.toupview.popWindow.PropSetFragment;
import com.melmelor.toupview.popWindow.WhiteBalanceFragment;
import com.melmelor.toupview.popWindow.RoiWhiteBalancePanel;
import com.melmelor.toupview.popWindow.ResolutionPopup;
import com.melmelor.toupview.popWindow.WhiteBalancePanel;
import com.melmelor.util.Logger;
import com.melmelor.util.MiscUtil;
import com.melmelor.util.ThreadUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements Runnable so that run() can serve as its own repeating timer callback on timerHandler.
 * It also handles pinch and touch itself, and receives calibration panel callbacks, so all of
 * these share the fragment's fields directly.
 */
public class CameraFragment extends Fragment implements Runnable,
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener,
        ColorPanel.CalibrationListener,
        CalibrationPanel.DoneListener {

    /**
     * Static, so the value set by newInstance outlives the instance; loadStaticBitmap and
     * checkCamera compare it with "CameraDemo" to pick demo behaviour.
     */
    public static String cameraName = "CameraDemo";

    /**
     * Static and set only in newInstance; later methods read it without a null check, so
     * newInstance must run before onCreateView.
     */
    private static CameraItem cameraItem;
    private Context context;
    private String recordName; //用于录制保存的文件名
    private String snapshotName; //用于拍照保存的文件名
    private View rootView;
    private List<Size> previewSizes; //预览分辨率
    private FlingButton captureButton, recordButton;
    private boolean recording = false;        //是否正在录像
    private boolean hintUpShown = true;            //是否显示向上滑动的图标
    /**
     * Set when a capture starts and cleared only by events 1442 and 1443 in onSaveEvent;
     * onSaveEvent ignores every event while it is false.
     */
    private boolean snapshotBusy = false;            //正在抓拍标记

    private FragmentManager        fragmentManager;
    private ColorPanel lightPanel;
    private CalibrationPanel calibrationPanel;
    private PropSetFragment propPanel;
    private ResolutionPopup resolutionPopup;
    private FrameLayout panelContainer;
    private ImageButton calibrationButton;
    private ImageButton propButton;
    private ImageButton hintUpButton;
    private ImageButton hintDownButton;
    /**
     * The one panel fragment on screen, or null; showPanel and hideCurrentPanel keep at most one
     * panel visible through this field.
     */
    private Fragment    currentPanel = null;
    private KeyboardHeightPopup keyboardHeightPopup = null;
    private GestureDetector gestureDetector = null;
    private Handler timerHandler = null;
    /**
     * Given to TpLib as its preview handler in onCreate, and also the target of the result message
     * sent by the snapshot save worker.
     */
    private Handler mediaHandler = new WeakHandler(this);
    private PanelContainer leftBar = null, rightBar = null; //工具栏
    private ToolButtonView toolButtonView = null;
    private TpView previewView = null; //预览View
    private GraphicLayer graphicLayer = null;
    private TextView modeText = null;
    private TpLib tpLib = null;
    /**
     * Bounds for the preview scale in onScale; 1 is the unzoomed view and 4 the largest zoom.
     */
    private float minScale = 1F, maxScale = 4F;                //手势缩绽值
    private PointF lastTouch = new PointF();            //最后的触点
    /**
     * -1 means no pointer is tracked; a pan delta is applied only when the move comes from the
     * same pointer id as the previous event.
     */
    private int activePointerId = -1;                //触点ID
    private int previewWidth = 0;
    private int previewHeight = 0;
    public static MagnifierView magnifierView;
    public static FrameLayout glViewContainer;
    public static boolean magnifierShown;
    public boolean touchEnabled = false;
    /**
     * The recording clock shows now minus recordBaseTime; recordElapsed holds the last computed
     * value and is reset to 0 after each record event.
     */
    private long recordBaseTime, recordElapsed;
    private ImageStore fileRepository;
    private DisplayMode displayMode = DisplayMode.FPS;

    private PanelPicker toolScroller;
    private BasePanelFragment wbPanel, expPanel;
    private BasePanelFragment colorPanel, tonePanel, profilePanel, levelPanel;
    private View processBar;

    private ScaleGestureDetector scaleDetector;
    /**
     * Starts out neither shown nor hidden, so whichever of onShowView or onHideView comes first
     * runs; after that each guard makes a repeated call a no-op.
     */
    private VisibilityState viewState = VisibilityState.STATE_UNCERTAIN;  //由隐藏到显示的不确定状态
    /**
     * Declaration order matters: resumeDisplay treats any state whose ordinal is at least
     * STREAM_OK's (STREAM_OK, INIT_PARA, DEMO) as having a stream.
     */
    enum CameraState {OPEN_FAIL, STREAM_FAIL, OPEN_OK, STREAM_OK, INIT_PARA, DEMO}
    /**
     * Background tasks post states here and the observer set in bindListeners reacts on the main
     * thread; setParam and syncParams act only while the value is INIT_PARA.
     */
    private androidx.lifecycle.MutableLiveData<CameraState> stateLiveData = new androidx.lifecycle.MutableLiveData<>();
    /**
     * The most recent background step of the open chain; releaseCamera cancels it so a step in
     * flight cannot continue after release.
     */
    private Future pendingTask = null;

    /**
     * Index into previewSizes; -1 means not yet known. It is loaded from and saved to prefs under
     * the camera's key.
     */
    private int liveSizeIndex = -1;
    /**
     * fileIndex is raised before the name is built, so each capture gets a new serial. With a live
     * camera and no capture in progress, the snapshot goes through TpLib and the button stays
     * disabled until onSaveEvent re-enables it. Otherwise the demo bitmap is written as JPEG to
     * the same file and onSaveEvent(1441) is called at once, so both paths share the annotation
     * and MediaStore copy steps.
     */
    private final View.OnClickListener onCaptureClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BasePanelFragment.fileIndex++;
            snapshotName = BasePanelFragment.buildPhotoFileName();
            File file = MyApp.getFirstImageFile();
            if (isCameraAlive() && !snapshotBusy) {
                previewView.setVisibility(View.INVISIBLE);
                captureButton.setEnabled(false);
                tpLib.TakeSnapShot(file.toString(), false);
                previewView.setVisibility(View.VISIBLE);
                snapshotBusy = true;
            } else {
                snapshotBusy = true;
                if (!file.exists()) {
                    file.getParentFile().mkdir();
                }
                try {
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    // 将Bitmap保存为JPEG 格式,质量80%
                    CameraListFragment.demoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                }
                // Feeds the demo image into the same save pipeline a real snapshot finishing would
                // start.
                onSaveEvent(1441);
            }
        }
    };

    //录像
    private final View.OnClickListener onRecordClick = new View.OnClickListener() {
        // A live recording is stopped and the display mode saved when it started is restored;
        // otherwise a new recording starts into a file in the app folder, which saveRecording
        // later copies out. Either way the button is disabled and the busy bar shown until
        // onRecordEvent reports back.
        @Override
        public void onClick(View view) {
            if (isCameraAlive()) {
                if (tpLib.IsRecording()) {
                    tpLib.StopRecord();
                    applyDisplayMode(lastDisplayMode);
                } else {
                    recordName = BasePanelFragment.buildVideoFileName();
                    tpLib.StartRecord(MyApp.getAppFilePath(recordName));
                }
                setProcessBarVisible(true);
                recordButton.setEnabled(false);
            }
        }
    };

    //工具按钮点击
    private final View.OnClickListener onToolClick = new View.OnClickListener() {
        // A second click on an active button hides its panel. The calibration button opens
        // lightPanel when at least one calibration is stored (count above 0) and calibrationPanel
        // otherwise, so the user can create one first.
        @Override
        public void onClick(View view) {
            //如果按钮是选中状态，点击隐藏
            if (view.isActivated()) {
                hideCurrentPanel();
                return;
            }
            int nViewId = view.getId();
            if (R.id.btn_prop == nViewId) {
                showPanel(propPanel);
                propButton.setActivated(true);
            } else if (R.id.btn_calibration == nViewId) {
                //刻度
                if (graphicLayer.calibrationStore.count > 0) {
                    showPanel(lightPanel);
                } else {
                    showPanel(calibrationPanel);
                }
                calibrationButton.setActivated(true);
            }
        }
    };

    /**
     * HIDE and FPS hide the clock text and enable the tools only when at least one preview size is
     * known; FPS also pushes the frame rate into the resolution popup. VIDEO shows the clock and
     * disables the tools. For example, a recordBaseTime 10 000 ms ago shows "00:00:10".
     */
    private void applyDisplayMode(DisplayMode mode) {
        displayMode = mode;
        int normalTextColor;
        switch (mode) {
            case HIDE:
                modeText.setVisibility(View.INVISIBLE);
                if (previewSizes == null) {
                    panelListener.setToolsEnabled(false);
                } else {
                    panelListener.setToolsEnabled(previewSizes.size() > 0);
                }
                break;
            case FPS:
                modeText.setVisibility(View.INVISIBLE);
                if (previewSizes == null) {
                    panelListener.setToolsEnabled(false);
                } else {
                    panelListener.setToolsEnabled(previewSizes.size() > 0);
                }
                resolutionPopup.setInfo(fpsText());
                break;
            case VIDEO:
                modeText.setVisibility(View.VISIBLE);
                normalTextColor = context.getResources().getColor(R.color.clock);
                modeText.setTextColor(normalTextColor);
                panelListener.setToolsEnabled(false);
                // Computed here so the clock is correct immediately rather than after the next
                // timer tick in run().
                recordElapsed = (new Date().getTime() - recordBaseTime);
                modeText.setText(formatDuration(recordElapsed));
                break;
            default:
                break;
        }
    }

    // 同步平移缩放
    private void syncGraphicTransform() {
        // Clamps first, so the graphic layer gets the same bounded translation as the preview;
        // otherwise overlays would drift from the image at the edges.
        this.previewView.clampTranslation();
        this.graphicLayer.zoomAt(this.previewView.getScale(), this.previewView.getTranslation());
    }

    /**
     * Removes the unsaved recording file named by recordName; used after a failed recording and
     * when hiding cuts a recording short.
     */
    private void deleteTempVideo() {
        File tempFile = MyApp.getAppFile(recordName);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    //切换拍照/录像按钮
    private void toggleCaptureHint() {
        // Works only when the camera is alive and nothing is recording, so the record button
        // cannot be swapped away mid-recording. hintUpShown true means the capture button is on
        // screen; each fling swaps the two buttons and their hint arrows.
        if (isCameraAlive() && !recording) {
            if (hintUpShown) {
                captureButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                hintDownButton.setVisibility(View.VISIBLE);
                hintUpButton.setVisibility(View.INVISIBLE);
            } else {
                recordButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                hintDownButton.setVisibility(View.INVISIBLE);
                hintUpButton.setVisibility(View.VISIBLE);
            }
            hintUpShown = !hintUpShown;
        }
    }

    //设置工作栏
    private void setControlsEnabled(boolean enabled) {
        // The busy bar is shown exactly when controls are disabled. Passed false while the camera
        // opens and true at INIT_PARA or DEMO.
        this.toolButtonView.setClickable(enabled);
        this.toolScroller.setClickable(enabled);
        setProcessBarVisible(!enabled);
    }

    private void showMessageDialog(int msgId) {
        // Confirm asks the host to refresh the camera and cancel does nothing; panelListener is
        // checked because onDetach clears it.
        MainActivity.showAlertDialog(this.getActivity(), msgId, new MainActivity.DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                if (panelListener != null) {
                    panelListener.refreshCamera();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void initViews() {
        this.graphicLayer = rootView.findViewById(R.id.videographicview);
        tonePanel = new MiscPanel();
        colorPanel = new ColorPanelFragment();
        profilePanel = new LightPanel();
        levelPanel = new FlipPanel();
        lightPanel = new ColorPanel();
        propPanel = new PropSetFragment();

        resolutionPopup = new ResolutionPopup(this.context);
        resolutionPopup.setAnimationStyle(R.style.LeftInLeftOutAnim);
        resolutionPopup.setWidth(this.getResources().getDimensionPixelSize(R.dimen.camera_height));
        timerHandler = new Handler();
        //注入面板对应的选项
        calibrationPanel = CalibrationPanel.newInstance(this.graphicLayer);
        propPanel.setGraphicLayer(this.graphicLayer);
        lightPanel.setup(this, this.graphicLayer);
        calibrationPanel.setListener(this);
        magnifierView = rootView.findViewById(R.id.magnifier);
        glViewContainer = rootView.findViewById(R.id.gl_view_container);
        this.previewView = new TpView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.previewView.setLayoutParams(lp);
        // Loads the demo bitmap only after the preview's surface is created, since setStaticBitmap
        // needs a view ready to draw it.
        this.previewView.setOnCreateListener(() -> loadStaticBitmap());
        this.modeText = rootView.findViewById(R.id.text_mode);
        //Pannel属性面板Button
        this.toolButtonView = rootView.findViewById(R.id.toolButtonView);

        //属性面板消失
        toolButtonView.setPanelPropHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Nothing happens unless propPanel.isAdded() is true and isHidden() is false. what 0 removes
                // the panel; any other value refreshes it.
                if (!propPanel.isAdded()) return;
                if (!propPanel.isHidden()) {
                    //隐藏属性面板
                    if (msg.what == 0) {
                        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(propPanel);
                        fragmentTransaction.commit();
                    } else {//刷新属性面板
                        propPanel.refreshState();
                    }
                }
            }
        });

        //刻度Button显示
        toolButtonView.setCalibrationEnabled(true);
        //两侧工具栏
        this.leftBar = rootView.findViewById(R.id.leftBar);
        this.rightBar = rootView.findViewById(R.id.rightBar);
        this.panelContainer = rootView.findViewById(R.id.panelContainer);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.panelContainer.getLayoutParams();
        // With alignWithParent set, a RelativeLayout rule whose anchor view is missing or GONE
        // falls back to the parent edge.
        layoutParams.alignWithParent = true;
        this.fragmentManager = this.getActivity().getSupportFragmentManager();

        //工具栏
        this.toolScroller = rootView.findViewById(R.id.toolScroller);

        layoutParams = (RelativeLayout.LayoutParams) this.toolScroller.getLayoutParams();
        // Makes the tool scroller three button sizes tall.
        layoutParams.height = this.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 3;
        this.toolScroller.setLayoutParams(layoutParams);
        //拍照按钮
        this.captureButton = rootView.findViewById(R.id.btn_capture);
        //录像按钮
        this.recordButton = rootView.findViewById(R.id.btn_record);
        //刻度标尺
        this.calibrationButton = toolButtonView.findViewById(R.id.btn_calibration);
        this.propButton = toolButtonView.findViewById(R.id.btn_prop);
        this.hintUpButton = rootView.findViewById(R.id.hint_up);
        this.hintDownButton = rootView.findViewById(R.id.hint_down);

        // The message bundle carries panel_index and selected. Indexes 0 to 5 open the wb,
        // exposure, color, tone, profile and level panels in that order, and any other index is
        // ignored; a deselect hides whatever panel is open.
        toolScroller.setHandler(new Handler()

        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);


                Bundle bundle = msg.getData();
                int panelIndex = bundle.getInt("panel_index");
                boolean isSelected = bundle.getBoolean("selected");
                //如果按钮选中,进入相应面板
                if (isSelected) {
                    switch (panelIndex) {
                        case 0:
                            showPanel(wbPanel);
                            break;
                        case 1:
                            showPanel(expPanel);
                            break;
                        case 2:
                            showPanel(colorPanel);
                            break;
                        case 3:
                            showPanel(tonePanel);
                            break;
                        case 4:
                            showPanel(profilePanel);
                            break;
                        case 5:
                            showPanel(levelPanel);
                            break;
                        default:
                            break;
                    }

                } else {
                    hideCurrentPanel();
                }

            }
        });
        processBar = rootView.findViewById(R.id.process_bar);

    }

    /**
     * Empty when no live camera. For example, GetFps returning 29.97 gives "FPS:30.0", with the
     * decimal mark taken from the default locale.
     */
    private String fpsText() {
        if (isCameraAlive()) {
            double fps = tpLib.GetFps();
            return String.format(Locale.getDefault(), "FPS:%.1f", fps);
        } else return "";
    }

    /**
     * Each field gets "00" prepended and keeps its last two characters. For 3 725 000 ms: seconds
     * 3725 % 60 = 5 becomes "05", minutes 62 % 60 = 2 becomes "02", hours 1 becomes "01", giving
     * "01:02:05". Hours keep only two digits, so 100 hours shows as "00".
     */
    private String formatDuration(long millSec) {
        String paddedSeconds, seconds, minutes, hour;
        //秒
        paddedSeconds = "00" + millSec / 1000 % 60;
        seconds = ((paddedSeconds.length() > 2) ? paddedSeconds.substring(paddedSeconds.length() - 2) : paddedSeconds);
        //分
        minutes = "00" + millSec / 1000 / 60 % 60;
        minutes = (minutes.length() > 2) ? minutes.substring(minutes.length() - 2) : minutes;
        //时
        hour = "00" + millSec / 1000 / 60 / 60;
        hour = (hour.length() > 2) ? hour.substring(hour.length() - 2) : hour;

        return hour + ":" + minutes + ":" + seconds;

    }

    /**
     * The low four bits of the panel type choose the white-balance panel and bits 4 to 7 choose
     * the exposure panel. ROI-capable panels get the point JSON stored under the camera key plus
     * "roi_wb" or "roi_exp". For example, a type of 0x21 gives RoiWhiteBalancePanel(graphicLayer,
     * false) and ExposurePanelFragment(graphicLayer).
     */
    private void initPanels() {
        int value;

        //初始化WB面板
        value = this.tpLib.GetPanelType();
        SharedPreferences prefs = MyApp.dataCache.getDefaultPreferences();
        String key = cameraItem.getCameraKey() + "roi_wb";
        String wbRoiJson = prefs.getString(key, "");
        // default sits on case 0, so low-nibble values 5 and 8 to 15 also get a plain
        // WhiteBalancePanel with no graphic layer.
        switch (value & 0x0F) {
            default:
            case 0:
                wbPanel = new WhiteBalancePanel(null);
                break;

            case 1:
                wbPanel = new RoiWhiteBalancePanel(graphicLayer, false);
                ((BaseExposurePanelFragment) wbPanel).loadPoints(wbRoiJson);
                break;

            case 2:
                wbPanel = new RoiWhiteBalancePanel();
                break;

            case 3:
                wbPanel = new WhiteBalanceFragment();
                break;

            case 4:
                //wb = '自动(Auto)'
                wbPanel = new AwbPanelFragment();
                break;

            case 6:
                //wb'点白平衡
                wbPanel = new WhiteBalancePanel(graphicLayer);
                ((BaseExposurePanelFragment) wbPanel).loadPoints(wbRoiJson);
                break;

            case 7:
                //wb 'ROI白平衡'
                wbPanel = new RoiWhiteBalancePanel(graphicLayer, true);
                ((BaseExposurePanelFragment) wbPanel).loadPoints(wbRoiJson);

                break;
        }

        //初始化ExpPanel面板

        key = cameraItem.getCameraKey() + "roi_exp";
        String expRoiJson = prefs.getString(key, "");

        // Masked values 0x10 and 0x40 to 0xF0 fall to default and get the plain exposure panel
        // with no graphic layer.
        switch (value & 0xF0) {
            default:
            case 0x00: //无效
                expPanel = new ExposurePanelFragment(null);
                break;

            case 0x20: //选点测光
                expPanel = new ExposurePanelFragment(graphicLayer);
                ((BaseExposurePanelFragment) expPanel).loadPoints(expRoiJson);
                break;

            case 0x30: //大小光圈
                expPanel = new LlexPanel();
                break;
        }
    }

    /**
     * The removal transaction runs only when isAdded() is true. currentPanel and both tool buttons are
     * reset either way.
     */
    private void hideCurrentPanel() {
        // showPanel calls this first, which is what keeps only one panel visible.
        if (currentPanel == null)
            return;
        if (currentPanel.isAdded()) {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(currentPanel);
            fragmentTransaction.commit();
        }
        currentPanel = null;
        this.propButton.setActivated(false);
        this.calibrationButton.setActivated(false);
    }

    /**
     * A stored index other than -1 is used as is; the assignment inside the test sets fileIndex in
     * both cases. With no stored index it scans saved media and keeps the highest image serial, so
     * fileIndex stays -1 when there are no images yet.
     */
    private void loadImageIndex(SharedPreferences prefs) {
        int value;
        value = prefs.getInt("image_index", -1);
        if ((BasePanelFragment.fileIndex = value) != -1) return;
        //从已存储图片中获取最大的索引值
        this.fileRepository.loadItems(mediaItem -> {
            ImageStore.MediaType type = mediaItem.getType();
            if (type == ImageStore.MediaType.TYPE_IMAGE && mediaItem.getSerial() > BasePanelFragment.fileIndex) {
                BasePanelFragment.fileIndex = mediaItem.getSerial();
            }
            return false;
        });
    }

    /**
     * Acts only when a demo bitmap exists and the selected camera is the demo one; the preview and
     * graphic layer are then sized to the bitmap.
     */
    private void loadStaticBitmap() {
        if (null != CameraListFragment.demoBitmap) {
            if (cameraName.equals("CameraDemo")) {
                tpLib.setStaticBitmap(CameraListFragment.demoBitmap);
                setPreviewSize(CameraListFragment.demoBitmap.getWidth(), CameraListFragment.demoBitmap.getHeight());
            }
        }
    }

    /**
     * Runs on a background task; postValue hands the result to the main-thread observer.
     */
    private void openCamera() {
        if (this.tpLib.OpenCamera(cameraItem))
            stateLiveData.postValue(CameraState.OPEN_OK);
        else stateLiveData.postValue(CameraState.OPEN_FAIL);
    }

    private void showReplugUsb() {
        this.showMessageDialog(R.string.str_replug_usb);
    }

    private void setLiveSize(int index) {
        this.tpLib.SetLiveSize(index);
    }

    /**
     * The view's tag holds the chosen size index. Picking the current size returns before dismiss,
     * so the popup stays open. A change runs off the main thread, and its result comes back as
     * message 1417 in the camera callback.
     */
    private void onResolutionSelected(View view) {
        int index = (int) view.getTag();
        if (index == this.liveSizeIndex) return;
        if (this.tpLib != null && this.tpLib.IsAlive())
            ThreadUtil.runAsync(() -> setLiveSize(index));
        this.resolutionPopup.dismiss();
    }

    /**
     * Sizes are refreshed before the stream starts so the stored liveSizeIndex is applied to it.
     */
    private void startStream() {
        refreshPreviewSizes();
        boolean result = tpLib.startCameraStream();
        stateLiveData.postValue(result ? CameraState.STREAM_OK : CameraState.STREAM_FAIL);
    }

    /**
     * Runs in the background after STREAM_OK. It loads the stored camera settings and then posts
     * INIT_PARA, which unlocks setParam and syncParams.
     */
    private void initParams() {
        Size size = tpLib.GetLiveSize();
        setPreviewSize(size.getWidth(), size.getHeight());
        BasePanelFragment.loadSettings(cameraItem, MyApp.dataCache.getDefaultPreferences());
        stateLiveData.postValue(CameraState.INIT_PARA);
    }

    /**
     * Drives the chain OPEN_OK, startStream task, STREAM_OK, initParams task, INIT_PARA. Each
     * background step replaces pendingTask so releaseCamera can cancel the one in flight.
     * initPanels runs on the main thread while the stream starts. Both failure states end in the
     * same dialog, whose confirm asks the host to refresh the camera.
     */
    private void onCameraStateChanged(CameraState state) {
        Logger.getInstance().log(state);
        switch (state) {
            case OPEN_OK:
                pendingTask = ThreadUtil.submitTask(() -> startStream());
                initPanels();
                break;
            case STREAM_FAIL:
                this.showOpenFailure();
                break;
            case STREAM_OK:
                glViewContainer.addView(previewView);
                // Kept paused until INIT_PARA, where resumeDisplay resumes it if the view is
                // shown.
                this.previewView.onPause();
                pendingTask = ThreadUtil.submitTask(() -> initParams());
                break;
            case INIT_PARA:
                syncParams();
                if (this.viewState == VisibilityState.STATE_SHOW) {
                    // A hidden fragment skips this; onShowView resumes the display later.
                    resumeDisplay();
                }
                setControlsEnabled(true);
                break;
            case OPEN_FAIL:
                this.showOpenFailure();
                break;
            case DEMO:
                initPanels();
                //启动传入bmp显示
                glViewContainer.addView(previewView);
                setControlsEnabled(true);
                break;
            default:
                break;
        }
    }

    private void showRecordSaved() {
        Toast.makeText(getContext(), getContext().getString(R.string.str_recordsave_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on a worker task. It copies the finished video into MediaStore under recordName,
     * deletes the app-folder copy and syncs the file system. The toast is posted to the main
     * thread because it is created there. A missing temp file ends the method with no message.
     */
    private void saveRecording() {
        File tempFile = MyApp.getAppFile(recordName);
        if (tempFile.exists()) {
            this.fileRepository.copyToMediaStore(tempFile, recordName, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            tempFile.delete();
            MiscUtil.syncFileSystem();
            ThreadUtil.postToMain(() -> showRecordSaved());
        }
    }

    /**
     * Writes static fields, so making another instance switches the camera for any existing one
     * too.
     */
    public static CameraFragment newInstance(CameraItem item) {
        CameraFragment fragment = new CameraFragment();
        cameraItem = item;
        cameraName = item.getCameraId();
        return fragment;
    }

    /**
     * Stops the timer loop and pauses the preview. A recording still running is stopped and its
     * temp file deleted, so a recording cut short by hiding is not saved. The camera is paused and
     * its callback removed so no camera messages arrive while hidden. Prefs are saved on every
     * hide.
     */
    private void onHideView() {
        if (this.viewState == VisibilityState.STATE_HIDE) return;
        this.viewState = VisibilityState.STATE_HIDE;
        this.timerHandler.removeCallbacks(this);
        this.panelListener.setToolsEnabled(false);
        previewView.onPause();
        if ((tpLib != null) && (tpLib.IsAlive())) {
            if (recording) {
                tpLib.StopRecord();
                deleteTempVideo();
            } else {
                // Only here, because during a recording displayMode is VIDEO and lastDisplayMode
                // already holds the mode from before the recording.
                lastDisplayMode = displayMode; //保持当前状态
            }
            tpLib.PauseCamera();
            tpLib.setCamCallback(null);
        }
        hideCurrentPanel();
        this.toolScroller.clearActivation();
        this.savePrefs();
        if (this.resolutionPopup.isShowing()) this.resolutionPopup.dismiss();
    }

    @SuppressLint("HandlerLeak")
    private void onShowView() {
        if (this.viewState == VisibilityState.STATE_SHOW) return;
        viewState = VisibilityState.STATE_SHOW;
        this.timerHandler.post(this);
        resumeDisplay();
        this.tpLib.setCamCallback(new Handler() {
            private void syncParamsOnce() {
                CameraFragment.this.syncParams();
            }

            @Override
            public void handleMessage(Message msg) {
                int msgId = msg.what;
                switch (msgId) {
                    case 1411:
                        CameraFragment.this.checkCamera();
                        break;
                    case 1417:
                        try {
                            CameraFragment.this.liveSizeIndex = CameraFragment.this.tpLib.GetLiveSizeIndex();
                            // A negative index from the library means no valid live size, so it
                            // stops before indexing previewSizes.
                            if (CameraFragment.this.liveSizeIndex < 0) return;
                            Size currentSize = CameraFragment.this.previewSizes.get(CameraFragment.this.liveSizeIndex);
                            boolean result = (Boolean) msg.obj;
                            if (!result) {
                                Toast.makeText(CameraFragment.this.getContext(), R.string.str_res_error, Toast.LENGTH_SHORT).show();
                            } else {
                                CameraFragment.this.graphicLayer.clearAll();
                                CameraFragment.this.resolutionPopup.setSelectedIndex(CameraFragment.this.liveSizeIndex);
                                ThreadUtil.runAfterDelay(() -> syncParamsOnce(), 50L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        requestPreviewRender();
        // Posted so it runs after the current layout pass. It is skipped when
        // calibrationPanel.isHidden() is true.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!calibrationPanel.isHidden()) keyboardHeightPopup.show();
            }
        });
        //绑定graphicLayer
        this.toolButtonView.bindLayer(this.graphicLayer, null);

        // Runs after bindLayer so the toolbar reflects the newly bound layer.
        this.toolButtonView.updateToolbar();
    }

    /**
     * A stored index outside this camera's size list, such as 5 when only 3 sizes exist, is
     * replaced by the library's current index. With an empty list the stored index is left
     * unchanged, and a non-negative index is then applied.
     */
    private void refreshPreviewSizes() {
        previewSizes = tpLib.GetSupportPreviewSize();
        resolutionPopup.setSizes(previewSizes);
        if ((previewSizes.size() > 0) &&
                ((liveSizeIndex < 0) || (liveSizeIndex >= previewSizes.size()))) {
            liveSizeIndex = tpLib.GetLiveSizeIndex();
        }
        if (liveSizeIndex >= 0) tpLib.SetLiveSize(liveSizeIndex);
    }

    /**
     * Double tap resets both transforms together. Long press maps the screen point into content
     * space and normalizes it against the graphic layer's bounds for setPressPt; for example,
     * bounds 100 to 1100 and content x 600 give 0.5. The magnifier stays on until ACTION_UP in
     * onTouch clears magnifierShown.
     */
    private void initGestures() {
        scaleDetector = new ScaleGestureDetector(this.context, this);
        gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                previewView.resetMatrix();
                graphicLayer.resetMatrix();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                float physicsX = e.getX();
                float physicsY = e.getY();
                updateMagnifier(physicsX, physicsY);
                float[] contentPoint = new float[]{physicsX, physicsY};
                graphicLayer.mapToContent(contentPoint);
                float normalizedX = (contentPoint[0] - graphicLayer.getBoundLeft()) / (graphicLayer.getBoundRight() - graphicLayer.getBoundLeft());
                float normalizedY = (contentPoint[1] - graphicLayer.getBoundTop()) / (graphicLayer.getBoundBottom() - graphicLayer.getBoundTop());
                tpLib.setPressPt(normalizedX, normalizedY);
                magnifierView.setVisibility(View.VISIBLE);
                magnifierShown = true;
                requestPreviewRender();
            }

            // With no selection, or only the focus graphic selected, a tap toggles both side bars.
            // Otherwise it clears the selection and redraws the layer.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                GraphicType type = graphicLayer.getGraphicType();
                if ((type == GraphicType.TYPE_NONE) || (type == GraphicType.TYPE_FOUCSGRAPHIC)) {
                    leftBar.setVisibility(leftBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    rightBar.setVisibility(rightBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    // The host is told the bars' state from the left bar, since both are toggled
                    // together.
                    if (panelListener != null) panelListener.setBarsVisible(leftBar.getVisibility() == View.VISIBLE);
                } else {
                    graphicLayer.deselect();
                }
                return true;
            }
        });
    }

    /**
     * Each pref defaults to the current static value. The resolution is keyed by
     * cameraItem.getCameraKey().
     */
    private void loadPrefs() {
        final SharedPreferences prefs = MyApp.dataCache.getDefaultPreferences();
        BasePanelFragment.photoPrefix = prefs.getString("Config_Prefx", BasePanelFragment.photoPrefix);
        BasePanelFragment.fileFormat = prefs.getInt("Config_fe", BasePanelFragment.fileFormat);
        BasePanelFragment.saveWithLayer = prefs.getBoolean("Config_SaveWithLayer", BasePanelFragment.saveWithLayer);
        BasePanelFragment.saveWithBurn = prefs.getBoolean("Config_SaveWithBurn", BasePanelFragment.saveWithBurn);
        // The key is the camera key on its own; savePrefs writes the same key.
        this.liveSizeIndex = prefs.getInt(cameraItem.getCameraKey(), -1);
        loadImageIndex(prefs);
    }

    /**
     * Restores the mode saved at the last hide. The GL view and camera restart only once the state
     * is at least STREAM_OK by ordinal. If a USB camera fails to restart, the replug dialog is
     * posted to the main thread.
     */
    private void resumeDisplay() {
        this.applyDisplayMode(lastDisplayMode);
        if (stateLiveData.getValue() != null &&stateLiveData.getValue().ordinal() >=CameraState.STREAM_OK.ordinal()) {
            this.previewView.onResume();
            if (!tpLib.RestartCamera() && (cameraItem.isUsbCamera())) {
                ThreadUtil.postToMain(() -> showReplugUsb());
            }
        }
    }

    /**
     * Mirrors the keys read in loadPrefs. The resolution is stored only when known, and ROI points
     * only for panels that support them; apply writes asynchronously.
     */
    private void savePrefs() {
        SharedPreferences.Editor editor = MyApp.dataCache.getDefaultEditor();
        editor.putString("Config_Prefx", BasePanelFragment.photoPrefix)
                .putBoolean("Config_SaveWithLayer", BasePanelFragment.saveWithLayer)
                .putBoolean("Config_SaveWithBurn", BasePanelFragment.saveWithBurn)
                .putInt("Config_fe", BasePanelFragment.fileFormat)
                .putInt("image_index", BasePanelFragment.fileIndex);
        if (this.liveSizeIndex != -1)
            editor.putInt(cameraItem.getCameraKey(), this.liveSizeIndex);// 保存当前分辨率
        if (this.expPanel instanceof BaseExposurePanelFragment)
            editor.putString(cameraItem.getCameraKey() + "roi_exp", ((BaseExposurePanelFragment) this.expPanel).pointsToJson());
        if (this.wbPanel instanceof BaseExposurePanelFragment)
            editor.putString(cameraItem.getCameraKey() + "roi_wb", ((BaseExposurePanelFragment) this.wbPanel).pointsToJson());
        BasePanelFragment.saveSettings(cameraItem, editor);
        editor.apply();
    }

    /**
     * Re-sends cached flips, wb values 6 and 7, and ROI settings. Only runs in
     * INIT_PARA. Called after initialisation and after a successful resolution change.
     */
    private void syncParams() {
        if (stateLiveData.getValue() != CameraState.INIT_PARA) return;
        // 同步翻转
        tpLib.SetValue(20, BasePanelFragment.hFlipParam.curValue);
        tpLib.SetValue(19, BasePanelFragment.vFlipParam.curValue);
        // 同步wbPanel面板参数
        if (null != wbPanel) {
            // Parameters 6 and 7 are read from wbPanel, even though setParam caches these indexes
            // on expPanel.
            tpLib.SetValue(6, wbPanel.getParamByIndex(6).curValue);
            tpLib.SetValue(7, wbPanel.getParamByIndex(7).curValue);
        }
        // 应用ROI设置
        if (wbPanel instanceof BaseExposurePanelFragment) {
            ((BaseExposurePanelFragment)wbPanel).applyRoi();
        }
        if (expPanel instanceof BaseExposurePanelFragment) {
            ((BaseExposurePanelFragment)expPanel).applyRoi();
        }
    }

    /**
     * Both buttons share toggleCaptureHint, with fling directions 0 and 1 set per button. The flip
     * listener flips the graphics and any ROI points so overlays follow the image. The state
     * observer uses this fragment as lifecycle owner, so LiveData delivers a state only while the
     * fragment is started, and a posted value waiting when it starts is delivered then.
     */
    private void bindListeners() {
        this.captureButton.setOnClickListener(onCaptureClick);
        this.captureButton.setOnFlingListener(new FlingButton.OnFlingListener() {
            @Override
            public void onFling() {
                toggleCaptureHint();
            }
        });
        this.captureButton.setFlingDirect(0);
        this.recordButton.setOnClickListener(onRecordClick);
        this.recordButton.setOnFlingListener(new FlingButton.OnFlingListener() {
            @Override
            public void onFling() {
                toggleCaptureHint();
            }
        });
        this.recordButton.setFlingDirect(1);
        this.calibrationButton.setOnClickListener(onToolClick);
        this.propButton.setOnClickListener(onToolClick);
        this.keyboardHeightPopup.setListener(this.keyboardHeightListener);
        this.resolutionPopup.setItemClickListener(view -> onResolutionSelected(view));
        ((FlipPanel) this.levelPanel).setListener(new FlipPanel.Listener() {
            @Override
            public void onSelected(int flips) {
                graphicLayer.flip(flips);
                if (wbPanel instanceof BaseExposurePanelFragment) {
                    ((BaseExposurePanelFragment) wbPanel).flip(flips);
                }
                if (expPanel instanceof BaseExposurePanelFragment) {
                    ((BaseExposurePanelFragment) expPanel).flip(flips);
                }
            }
        });
        this.stateLiveData.observe(this, state -> onCameraStateChanged(state));
    }

    private void setProcessBarVisible(boolean visible) {
        this.processBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Any panel that is not a BasePanelFragment clears the tool scroller's selection, since those
     * panels are opened from the tool buttons instead. The first show adds the fragment to
     * panelContainer and later shows reuse it, so its state is kept. Opening the calibration panel
     * hides the toolbar's edit buttons.
     */
    private void showPanel(Fragment panel) {
        hideCurrentPanel();
        if (!(panel instanceof BasePanelFragment))
            this.toolScroller.clearActivation();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.in_lefttoright, R.anim.out_righttoleft);
        if (!panel.isAdded()) {
            fragmentTransaction.add(R.id.panelContainer, panel);
        } else {
            fragmentTransaction.show(panel);
        }
        fragmentTransaction.commit();
        if (panel instanceof CalibrationPanel) this.toolButtonView.hideEditButtons();
        this.currentPanel = panel;
    }

    /**
     * HIDE shows nothing, FPS refreshes the popup's frame rate, VIDEO shows the recording clock;
     * run() and applyDisplayMode branch on it.
     */
    enum DisplayMode {HIDE, FPS, VIDEO}

    //UI固定值显示函数
    private DisplayMode lastDisplayMode = DisplayMode.FPS;
    /**
     * Lifts the panel container above the keyboard plus a fixed margin; a height of 0 leaves just
     * the margin.
     */
    KeyboardHeightPopup.KeyboardHeightListener keyboardHeightListener = new KeyboardHeightPopup.KeyboardHeightListener() {
        @Override
        public void onHeightChanged(int height) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panelContainer.getLayoutParams();
            layoutParams.bottomMargin = height + getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
            panelContainer.setLayoutParams(layoutParams);
        }
    };
    private void markRecordStart() {
        // recordElapsed is 0 here after any earlier onRecordEvent or at start, so the base is
        // simply now.
        recordBaseTime = (new Date().getTime() - recordElapsed);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Several callers check panelListener for null because it is cleared here.
        this.panelListener = null;
    }

    /**
     * Every call re-enables the record button and hides the busy bar set by onRecordClick. 1438
     * starts the clock and switches to VIDEO, 1439 saves the file on a worker task, and 1440 shows
     * a failure toast and deletes the temp file. Other codes do only the re-enable and the reset.
     */
    public void onRecordEvent(int event) {
        recordButton.setEnabled(true);
        setProcessBarVisible(false);
        switch (event) {
            case 1438:
                markRecordStart();
                recordButton.setActivated(true);
                // Saved so that stopping the recording can restore the mode shown before it.
                lastDisplayMode = displayMode;
                applyDisplayMode(DisplayMode.VIDEO);
                recording = true;
                break;
            case 1439:
                recordButton.setActivated(false);
                recording = false;
                ThreadUtil.submitTask(() -> {
                    saveRecording();
                });
                break;
            case 1440:
                recordButton.setActivated(false);
                recording = false;
                Toast.makeText(getContext(), getContext().getString(R.string.str_recordsave_failed), Toast.LENGTH_SHORT).show();
                deleteTempVideo();
                break;
        }
        recordElapsed = 0;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Visibility changes go through the same show and hide paths that onResume and onPause
        // use.
        if (hidden) onHideView();
        else onShowView();
        super.onHiddenChanged(hidden);
    }

    public void requestPreviewRender() {
        // The magnifier flag is passed on each render request so the library draws or omits the
        // magnifier in that frame.
        if (null != this.tpLib)
            tpLib.setMagnifierShow(magnifierShown);
        this.previewView.requestRender();
    }

    /**
     * Resizes and shows a toast only when the size changes, for example "1920x1080"; a render is
     * requested on every call.
     */
    public void onPreviewSize(int w, int h) {
        if ((previewWidth != w) || (previewHeight != h)) {
            setPreviewSize(w, h);
            previewWidth = w;
            previewHeight = h;
            Toast.makeText(getContext(), previewWidth + "x" + previewHeight, Toast.LENGTH_SHORT).show();
        }
        requestPreviewRender();
    }

    public void showOpenFailure() {
        this.showMessageDialog(R.string.str_open_cam_fail);
    }

    /**
     * 1441 starts the save on a new single-thread executor and returns, so the capture button
     * stays disabled until 1442 or 1443 comes back through mediaHandler. With layers saved, the
     * photo is decoded as a mutable bitmap and either has the graphics drawn into it or written to
     * EXIF, scaled from the preview video size; without layers, EXIF gets an empty list and zero
     * sizes. The file is then copied to MediaStore under snapshotName.
     */
    public void onSaveEvent(int result) {
        if (!snapshotBusy) return;
        switch (result) {
            case 1441:
                //拍照完成存入手机
                Runnable saveTask = new Runnable() {
                    @Override
                    public void run() {
                        Message msg;
                        int layerResolutionW, layerResolutionH;
                        BitmapFactory.Options options;
                        File file = MyApp.getFirstImageFile();
                        if (file.exists()) { //从目录中复制到图库
                            //以下代码和保存方式有关
                            if (BasePanelFragment.saveWithLayer) {
                                // Graphics are placed in preview video coordinates, so that size
                                // is passed alongside the photo's own size.
                                layerResolutionW = previewView.getCurrentVideoSize().x;
                                layerResolutionH = previewView.getCurrentVideoSize().y;
                                options = new BitmapFactory.Options();
                                options.inMutable = true;
                                Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), options);
                                if (BasePanelFragment.saveWithBurn) {
                                    ExifAnnotationIo.saveAnnotatedImage(bmp, layerResolutionW, layerResolutionH, file, graphicLayer.getGraphicList(), graphicLayer.getScale(), graphicLayer.getUnit());
                                } else {
                                    //写入JPG EXIF
                                    ExifAnnotationIo.writeExif(bmp.getWidth(), bmp.getHeight(), layerResolutionW, layerResolutionH, file.getPath(), graphicLayer.getGraphicList(), graphicLayer.getScale(), graphicLayer.getUnit());
                                }
                            } else {
                                ExifAnnotationIo.writeExif(0, 0, 0, 0, file.getPath(), new ArrayList<>(), graphicLayer.getScale(), graphicLayer.getUnit());
                            }
                            //复制到公共文件夹
                            fileRepository.copyToMediaStore(file, snapshotName, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            msg = Message.obtain(mediaHandler, 1443);
                        } else msg = Message.obtain(mediaHandler, 1442);
                        msg.sendToTarget();
                    }
                };
                //执行存储动作
                Executors.newSingleThreadExecutor().execute(saveTask);
                return;
            case 1442:
                Toast.makeText(context.getApplicationContext(), getString(R.string.str_picsave_failed), Toast.LENGTH_SHORT).show();
                snapshotBusy = false;
                break;
            case 1443:
                Toast.makeText(context.getApplicationContext(), getString(R.string.str_picsave_success), Toast.LENGTH_SHORT).show();
                snapshotBusy = false;
                break;
        }
        captureButton.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A hidden fragment has already run onHideView, so only a visible one needs it here.
        if (!isHidden()) this.onHideView();
    }

    //根据上次选择的摄像头判断是否已断开
    public void checkCamera() {
        // Returns when the demo camera is selected and none are enumerated, or when the camera is
        // USB. If the selected id is still among the enumerated ids it also returns; otherwise it
        // drops the camera callback so no more messages arrive and shows the connection error
        // dialog.
        int num = this.tpLib.EnumCams();
        // USB cameras are not in the library's list: their unplugging reaches onUsbDeviceDetached.
        if (((num == 0) && cameraName.equals("CameraDemo")) || cameraItem.isUsbCamera()) {
            return;
        }
        for (int idx = 0; idx < num; idx++) {
            if (this.tpLib.GetCamID(idx).equals(CameraFragment.cameraName)) {
                return;
            }
        }
        this.tpLib.setCamCallback(null);
        this.showMessageDialog(R.string.str_error_connect);
    }


    @Override
    public void onResume() {
        // onShowView runs before super here, while onPause runs onHideView after super.
        if (!isHidden()) onShowView();
        super.onResume();
    }

    //预览大小
    public void setPreviewSize(int width, int height) {
        if (this.graphicLayer != null) {
            Point capture = this.tpLib.GetCaptureSize();
            this.graphicLayer.setImageSize(width, height, capture.x == 0 ? width : capture.x);
        }
        if (this.previewView != null)
            this.previewView.setImageSize(width, height);
    }

    public boolean isCameraAlive() {
        return (this.tpLib != null) && this.tpLib.IsAlive();
    }

    @Override
    public void onDone() {
        // Closing the panel also resets both tool button highlights through hideCurrentPanel.
        this.hideCurrentPanel();
    }

    @Override
    public void onAddRequested() {
        // This call nulls currentPanel, so the hideCurrentPanel inside showPanel returns early and
        // the activation set on the next line stays.
        this.hideCurrentPanel();
        this.calibrationButton.setActivated(true);
        this.showPanel(calibrationPanel);
    }

    /**
     * Acts only in INIT_PARA. Each index updates the cached curValue on its panel (or on a shared
     * static parameter), so syncParams and the panels see the value, and then forwards a command
     * code through that panel's sendNotify. Unknown indexes return without notifying.
     */
    public void setParam(int index, int value) {
        int param_cmd;
        if (stateLiveData.getValue() != CameraState.INIT_PARA) return;
        BasePanelFragment panel;
        switch (index) {
            case 0:
                // Index 0 is ignored while wb parameter 10 is not enabled; otherwise any non-zero
                // value turns compensation on.
                if (!wbPanel.getParamByIndex(10).able) return;
                BasePanelFragment.compensationActive = value != 0;
                panel = expPanel;
                param_cmd = 1404;
                break;
            case 1:
                tonePanel.getParamByIndex(index).curValue = value;
                panel = tonePanel;
                param_cmd = 1405;
                break;
            case 2:
                wbPanel.getParamByIndex(index).curValue = value;
                panel = wbPanel;
                param_cmd = 1407;
                break;
            case 3:
                wbPanel.getParamByIndex(index).curValue = value;
                panel = wbPanel;
                param_cmd = 1408;
                break;
            case 4:
                wbPanel.getParamByIndex(index).curValue = value;
                panel = wbPanel;
                param_cmd = 1409;
                break;
            case 5:
                tonePanel.getParamByIndex(index).curValue = value;
                panel = tonePanel;
                param_cmd = 1406;
                break;
            case 6:
                expPanel.getParamByIndex(6).curValue = value;
                panel = expPanel;
                param_cmd = 1387;
                break;
            case 7:
                expPanel.getParamByIndex(7).curValue = value;
                panel = expPanel;
                param_cmd = 1388;
                break;
            case 8:
                expPanel.getParamByIndex(8).curValue = value;
                panel = expPanel;
                param_cmd = 1386;
                break;
            case 9:
                wbPanel.getParamByIndex(9).curValue = value;
                panel = wbPanel;
                param_cmd = 1384;
                break;
            case 10:
                wbPanel.getParamByIndex(10).curValue = value;
                panel = wbPanel;
                param_cmd = 1385;
                break;
            case 11:
                colorPanel.getParamByIndex(11).curValue = value;
                panel = colorPanel;
                param_cmd = 1392;
                break;
            case 12:
                colorPanel.getParamByIndex(12).curValue = value;
                panel = colorPanel;
                param_cmd = 1389;
                break;
            case 13:
                colorPanel.getParamByIndex(13).curValue = value;
                panel = colorPanel;
                param_cmd = 1390;
                break;
            case 14:
                colorPanel.getParamByIndex(14).curValue = value;
                panel = colorPanel;
                param_cmd = 1391;
                break;
            case 15:
                colorPanel.getParamByIndex(15).curValue = value;
                panel = colorPanel;
                param_cmd = 1393;
                break;
            // Auto exposure, wb mode and the flips are static shared params, so they are written on
            // the base class rather than on a panel.
            case 16: //auto exposure
                BasePanelFragment.autoExpParam.curValue = value;
                panel = expPanel;
                param_cmd = 1398;
                break;
            case 17: //wb mode
                BasePanelFragment.wbModeParam.curValue = value;
                panel = wbPanel;
                param_cmd = 1397;
                break;
            case 18:
                panel = profilePanel;
                // The command is offset by the value, so value 2 sends 1401.
                param_cmd = 1399 + value;
                break;
            case 19: //vertical flip
                BasePanelFragment.vFlipParam.curValue = value;
                panel = levelPanel;
                param_cmd = 1414;
                break;
            case 20: //horizontal flip
                BasePanelFragment.hFlipParam.curValue = value;
                panel = levelPanel;
                param_cmd = 1413;
                break;
            default:
                return;
        }

        panel.sendNotify(param_cmd, value);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the graphics for the new configuration.
        if (null != this.graphicLayer) this.graphicLayer.refreshAll();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The focus is converted to GL device coordinates from -1 to 1 with y pointing up; a focus
        // at half of screenMaxPx gives x 0, and the top edge gives y 1. The factor is clamped so
        // the scale stays within 1 to 4: at 3.5 a factor of 1.2 would give 4.2, so it becomes 4 /
        // 3.5, about 1.143. Returning false at a limit lets the detector keep accumulating the
        // factor.
        float currentScale = previewView.getScale();
        float focusX = detector.getFocusX() * 2F / MainActivity.screenMaxPx - 1F;
        float focusY = 1F - detector.getFocusY() * 2F / MainActivity.screenMinPx;
        float newScaleFactor = detector.getScaleFactor();
        if ((currentScale < maxScale && newScaleFactor > 1) || (currentScale > minScale && newScaleFactor < 1)) {
            if (currentScale * newScaleFactor > maxScale)
                newScaleFactor = maxScale / currentScale;
            if (currentScale * newScaleFactor < minScale)
                newScaleFactor = minScale / currentScale;
            previewView.zoomAt(newScaleFactor, focusX, focusY);
            syncGraphicTransform();
            // Runs after the graphic layer has been synced, to bring the preview back within its
            // bounds after the zoom.
            previewView.applyMatrix(); // 变化后校准边界
            graphicLayer.postInvalidate();
            requestPreviewRender();
            return true;
        } else return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Must return true or the detector sends no onScale calls for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        // Both detectors see every event before the manual handling below, so taps, long presses
        // and pinches work alongside panning. getAction is not masked, so pointer down and up
        // events carrying an index fall to default.
        this.gestureDetector.onTouchEvent(ev);
        this.scaleDetector.onTouchEvent(ev);
        float[] contentPoint = new float[]{ev.getX(0), ev.getY(0)};
        graphicLayer.mapToContent(contentPoint);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: //按下
                lastTouch.set(ev.getX(), ev.getY());
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: //移动
                if (magnifierShown) {
                    updateMagnifier(ev.getX(), ev.getY());
                    // In magnifier mode a move updates the sampled point the same way the long
                    // press set it, instead of panning.
                    float normalizedX = (contentPoint[0] - graphicLayer.getBoundLeft()) / (graphicLayer.getBoundRight() - graphicLayer.getBoundLeft());
                    float normalizedY = (contentPoint[1] - graphicLayer.getBoundTop()) / (graphicLayer.getBoundBottom() - graphicLayer.getBoundTop());
                    tpLib.setPressPt(normalizedX, normalizedY);
                } else {
                    //多点触控放弃
                    if (ev.getPointerCount() > 1) {
                        // A pinch drops the tracked pointer, so the next single-finger move
                        // re-anchors rather than jumping by the distance the fingers moved.
                        activePointerId = -1;
                        return true;
                    } else {
                        if (ev.getPointerId(0) != activePointerId) {
                            lastTouch.set(ev.getX(), ev.getY());
                            activePointerId = ev.getPointerId(0);
                            return true;
                        }
                        final float dx = ev.getX() - lastTouch.x;
                        // Reversed because the preview's y axis points up, as in onScale's focus
                        // conversion.
                        final float dy = lastTouch.y - ev.getY();
                        previewView.translate(dx, dy);
                        lastTouch.set(ev.getX(), ev.getY());
                        syncGraphicTransform();
                    }
                }
                requestPreviewRender();
                break;
            case MotionEvent.ACTION_UP:
                magnifierShown = false;
                magnifierView.setVisibility(View.INVISIBLE);
                activePointerId = -1;
                requestPreviewRender();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The host activity must implement this; onAttach casts the context to it.
     */
    public interface PanelListener {
        void setToolsEnabled(boolean enabled);

        void refreshCamera();

        void setBarsVisible(boolean visible);
    }

    private PanelListener panelListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement PanelListener makes onAttach throw a
            // ClassCastException with a descriptive message.
            panelListener = (PanelListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    public void releaseCamera() {
        // Cancels the in-flight step with interruption, then releases the library and detaches its
        // preview handler. With tpLib null, isCameraAlive returns false afterwards.
        if (pendingTask != null && !pendingTask.isCancelled()) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (null != tpLib) {
            tpLib.ReleaseCamera();
            tpLib.setPreviewHandler(null);
        }
        tpLib = null;
    }

    @Override
    public void run() {
        // Reposted before the work, so the 200 ms loop (5 updates a second) continues until
        // onHideView removes it.
        this.timerHandler.postDelayed(this, 200L);
        switch (displayMode) {
            case HIDE:
                break;
            case FPS:
                this.resolutionPopup.setInfo(this.fpsText());
                break;
            case VIDEO:
                recordElapsed = (new Date().getTime() - recordBaseTime);
                modeText.setText(formatDuration(recordElapsed));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the TpLib singleton and points its preview events at mediaHandler.
        if (null == tpLib) tpLib = TpLib.getInstance();
        this.tpLib.setPreviewHandler(mediaHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The order matters: fileRepository is set before loadPrefs because loadImageIndex scans
        // it, views exist before listeners and gestures are bound, and keyboardHeightPopup is
        // created before bindListeners sets its listener. An enabled camera opens off the main
        // thread with controls disabled until INIT_PARA; any other item goes straight to DEMO.
        this.rootView = inflater.inflate(R.layout.lyt_toupview, container, false);
        this.rootView.setOnTouchListener(this);
        this.context = getContext();
        this.fileRepository = MyApp.fileManager;
        loadPrefs();
        initViews();
        keyboardHeightPopup = new KeyboardHeightPopup(this.getActivity());
        bindListeners();
        initGestures();
        //放大镜初始化
        magnifierView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the magnifier rect is computed only on the first layout. For
                // example, a 300 px wide magnifier on a 1920 px screen gives x0 = 1 - 0.3125 =
                // 0.6875.
                magnifierView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float x0 = 1F - (float) magnifierView.getWidth() / MainActivity.screenMaxPx * 2F;
                float x1 = 1F, y1 = 1F, y0 = 1F - (float) magnifierView.getHeight() / MainActivity.screenMinPx * 2F;
                previewView.setMagnifier(x0, x1, y1, y0);
            }
        });
        if (cameraItem.isEnabled()) {
            pendingTask = ThreadUtil.submitTask(() -> openCamera());
            setControlsEnabled(false);
        } else {
            stateLiveData.postValue(CameraState.DEMO);
        }
        return this.rootView;
    }

    /**
     * Touch x is shifted by the left bar's width when that bar is visible before it is tested. A
     * touch under the magnifier's top-right spot moves the magnifier to the bottom-right so the
     * finger does not cover it; for example, a 270 px tall magnifier on a 1080 px screen gives y0
     * = -0.5 and y1 = -1. With the bars visible, x0 moves left and x1 stops at the right bar. The
     * GL rect goes to the library and the layout rules to the view.
     */
    public void updateMagnifier(float fx, float fy) {
        float x0 = 1F - (float) magnifierView.getWidth() / MainActivity.screenMaxPx * 2F;
        float x1 = 1F, y1 = 1F - (float) magnifierView.getHeight() / MainActivity.screenMinPx * 2F;
        float y0;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) magnifierView.getLayoutParams();
        if (leftBar.getVisibility() == View.VISIBLE) {
            fx += leftBar.getWidth();
        }
        if ((fx < MainActivity.screenMaxPx) && (fx > MainActivity.screenMaxPx - magnifierView.getWidth()) &&
                (fy >= 0) && (fy < magnifierView.getHeight())) {
            // 在右上角，放右下角
            x0 = 1F - (float) magnifierView.getWidth() / MainActivity.screenMaxPx * 2F;
            y0 = (float) magnifierView.getHeight() / MainActivity.screenMinPx * 2F + -1F;
            if (params != null) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            y1 = -1F;
        } else {
            // 放右上角
            if (params != null) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            y0 = 1F;
        }

        if (leftBar.getVisibility() == View.VISIBLE) {
            // x0 往左偏
            x0 -= (float) leftBar.getWidth() / MainActivity.screenMaxPx * 2F;
            x1 = 1F - (float) rightBar.getWidth() / MainActivity.screenMaxPx * 2F;
        }
        if (leftBar.getVisibility() == View.VISIBLE) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        magnifierView.setLayoutParams(params);
        tpLib.setMagnifierRect(x0, x1, y0, y1);
    }

    @Override
    public void onDestroy() {
        //断掉和其它界面的所有关联
        this.releaseCamera();
        BasePanelFragment.resetDragging();
        this.graphicLayer.saveCalibration();
        GraphicLayer.commands.clearUndo();
        GraphicLayer.commands.clearRedo();
        this.keyboardHeightPopup.clearListener();
        this.keyboardHeightPopup.hide();
        if (null != panelListener) panelListener.setBarsVisible(true);
        super.onDestroy();
    }

    public void showSidePopup(int id) {
        // The same id is used as both the x and y offset from the left bar.
        this.resolutionPopup.showAsDropDown(leftBar, id, id);
    }
}
