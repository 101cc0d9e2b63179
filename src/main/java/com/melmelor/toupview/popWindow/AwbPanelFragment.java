/*
 * Runs a panel with an auto toggle, a reset button and a PanelSeekbar tied to colorTempParam, and
 * pushes each change to tpLib: key 17 carries wbModeParam's on/off state and key 9 carries the
 * bar's value. The bar is usable only while auto is off and colorTempParam.able holds. Messages on
 * the shared handler either forward a value set during a drag (what 1384) or, when flagged NOTIFY,
 * copy stored state back into the widgets (1384 and 1397). Presses on the reset button open and
 * close a drag through startDrag and stopDrag, and the handler ends any open drag after each
 * message it handles.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;

public class AwbPanelFragment extends BasePanelFragment {
    /**
     * Kept apart from the inherited handler so initHandler can give the same instance back on
     * later calls. onValueChanged also uses its null check to know whether messages can be sent
     * yet.
     */
    private Handler uiHandler = null;

    private ImageButton autoAwbButton = null;
    private ImageButton defaultAwbButton = null;
    private PanelSeekbar awbSeekbar = null;


    /**
     * The toggle writes its new state to wbModeParam and key 17; the bar is usable only while auto
     * is off and colorTempParam.able is set.
     */
    private void onAutoAwbClick(View view) {
        autoAwbButton.setActivated(!autoAwbButton.isActivated());
        int autoAwbState = autoAwbButton.isActivated() ? 1 : 0;
        wbModeParam.curValue = autoAwbState;

        awbSeekbar.setEnabled((0 == autoAwbState) && colorTempParam.able);
        tpLib.SetValue(17, wbModeParam.curValue);
    }

    private void onDefaultAwbClick(View view) {
        MainActivity.DialogCallback dialogCallback = new MainActivity.DialogCallback() {
            @Override
            public void onCancel() {
            }
            @Override
            public void onConfirm() {
                // The default value goes to key 9 only if the bar was usable, that is, only if
                // auto was off. Otherwise the reset just turns auto back on.
                if (awbSeekbar.isEnabled()) {
                    tpLib.SetValue(9, colorTempParam.defaultValue);
                }
                // From here every reset ends the same way: auto lit, the bar showing the default
                // and locked, and key 17 set to 1 to match wbModeParam.curValue.
                autoAwbButton.setActivated(true);
                awbSeekbar.setValue(colorTempParam.defaultValue);
                wbModeParam.curValue = 1;
                awbSeekbar.setEnabled(false);
                tpLib.SetValue(17, 1);
            }
        };
        // The reset runs only from onConfirm, so cancelling leaves the widgets and tpLib
        // untouched.
        MainActivity.showEditDialog(view.getContext(),
                getResources().getString(R.string.str_warn),
                view.getResources().getString(R.string.str_alert_reset),
                view.getResources().getString(R.string.str_btn_confirm),
                null, dialogCallback);
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Reuses the existing instance, so handler and uiHandler stay the same object when the
        // panel is hidden and shown again.
        if (uiHandler != null) {
            this.handler = uiHandler;
            return;
        }

        this.handler = uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle data = msg.getData();

                switch (msg.what) {
                    case 1384:
                        // During a drag, onValueChanged has already stored the value, so here it
                        // is only forwarded to key 9.
                        if (dragging) {
                            tpLib.SetValue(9, colorTempParam.curValue);
                        } else if (data.getBoolean("NOTIFY")) {
                            colorTempParam.curValue = data.getInt("DATA");
                            // A reported value outside the range is pulled to the nearest bound
                            // before it is shown: with min 2000 and max 15000, a report of 16000
                            // is stored and shown as 15000.
                            if (colorTempParam.curValue > colorTempParam.max) {
                                colorTempParam.curValue = colorTempParam.max;
                            }
                            if (colorTempParam.curValue < colorTempParam.min) {
                                colorTempParam.curValue = colorTempParam.min;
                            }
                            colorTempParam.updateCurPos();
                            awbSeekbar.setValue(colorTempParam.curValue);
                        }
                        break;
                    case 1397:
                        if (data.getBoolean("NOTIFY")) {
                            // Uses wbModeParam.curValue as it stands when the message arrives; a
                            // nonzero value lights the button and locks the bar.
                            boolean autoMode = (wbModeParam.curValue != 0);
                            autoAwbButton.setActivated(autoMode);
                            awbSeekbar.setEnabled(!autoMode && colorTempParam.able);
                        }
                        break;
                    default:
                        break;
                }

                // Any message, whatever its what, closes an open drag once it has been handled.
                if (dragging) {
                    stopDrag();
                }
            }
        };
    }

    private void bindListeners() {
        autoAwbButton.setOnClickListener(view -> onAutoAwbClick(view));

        // These touch events bracket the press with startDrag and stopDrag. Returning false leaves
        // the event to the button, so its click listener still fires.
        defaultAwbButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startDrag();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopDrag();
                }
                return false;
            }
        });

        defaultAwbButton.setOnClickListener(view -> onDefaultAwbClick(view));
    }

    @Override
    public void onPanelInit() {
        // Without a live tpLib, nothing is read and all three controls are disabled.
        if (isTpLibAlive()) {
            boolean autoMode = (wbModeParam.curValue != 0);
            autoAwbButton.setActivated(autoMode);
            autoAwbButton.setEnabled(true);

            awbSeekbar.setListener(this);
            // This first setValue clamps to PanelSeekbar's default range of 0 to 100, so it is
            // repeated once the range is set. For example, a curValue of 5000 shows 100 at first
            // and 5000 after the second call.
            awbSeekbar.setValue(colorTempParam.curValue);
            awbSeekbar.setKey(9);
            awbSeekbar.setEnabled(colorTempParam.able && !autoMode);

            if (colorTempParam.able) {
                awbSeekbar.setMaxValue(colorTempParam.max);
                awbSeekbar.setMinValue(colorTempParam.min);
                colorTempParam.updateCurPos();
                awbSeekbar.setValue(colorTempParam.curValue);
            }
        } else {
            autoAwbButton.setEnabled(false);
            awbSeekbar.setEnabled(false);
            defaultAwbButton.setEnabled(false);
        }
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        awbSeekbar.refreshTitle();
    }

    @Override
    protected void onPanelAttach() {
        super.onPanelAttach();
        // initHandler also runs from onCreateView; whichever call comes second only rebinds
        // handler to the existing uiHandler.
        initHandler();
    }

    @Override
    protected void onPanelShown() {
        // Brings the bar back in line with the stored value each time the panel is shown.
        if (colorTempParam.able) {
            awbSeekbar.setValue(colorTempParam.curValue);
        }
    }

    @Override
    public void onValueChanged(int key, int value) {
        super.onValueChanged(key, value);
        // Acts only during a drag and only once the handler exists. The value is stored first,
        // then message 1384 forwards it to key 9 through the handler.
        if (dragging && null != uiHandler) {
            colorTempParam.curValue = value;
            colorTempParam.updateCurPos();
            uiHandler.sendEmptyMessage(1384);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_awb, container, false);
        autoAwbButton = view.findViewById(R.id.auto_awb);
        defaultAwbButton = view.findViewById(R.id.default_awb);
        awbSeekbar = view.findViewById(R.id.awb_temp_seekbar);

        // initHandler runs after onPanelInit, so uiHandler is still null for any onValueChanged
        // raised during init and no message is sent.
        onPanelInit();
        initHandler();
        // Listeners are bound last, after the views are found and their state is set by
        // onPanelInit.
        bindListeners();
        return view;
    }
}
