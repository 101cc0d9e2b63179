/*
 * Controls exposure through three sliders (exposure target, exposure time, gain), an auto-exposure
 * toggle and a button that restores defaults. Auto mode enables only the target slider; manual
 * mode enables only time and gain. toggleAutoExposure, the 1398 Handler case, onPanelInit and
 * onPanelShown all apply that split from autoExpParam. Slider moves reach tpLib as in the color
 * panel: onValueChanged posts a message during a drag, and the Handler writes the value.
 * attachItem runs whenever auto mode is found on; leaving auto mode or detaching the panel calls
 * refreshLayer.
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
import com.melmelor.toolbar.GraphicLayer;

public class ExposurePanelFragment extends BaseExposurePanelFragment {
    private PanelSeekbar seekExposure = null;
    private PanelSeekbar seekExpTime = null;
    private PanelSeekbar seekGain = null;
    private ImageButton autoExpButton = null;
    private ImageButton defaultExpButton = null;
    private Handler uiHandler;

    public ExposurePanelFragment(GraphicLayer layer) {
        super(layer);
        measureType = 16;
    }

    /**
     * Flips the button first, then derives state from it. An inactive button becomes active, state
     * 1 is written to tpLib under key 16 and attachItem runs; the reverse writes 0 and calls
     * refreshLayer. The target slider is enabled with state, time and gain the opposite way.
     */
    private void toggleAutoExposure(View view) {
        int state;
        autoExpButton.setActivated(!autoExpButton.isActivated());
        state = autoExpButton.isActivated() ? 1 : 0;
        autoExpParam.curValue = state;
        tpLib.SetValue(16, autoExpParam.curValue);
        if(1 == state)
            attachItem();
        else
            refreshLayer();
        seekExposure.setEnabled(1 == state);
        seekExpTime.setEnabled(1 == state ? false : true);
        seekGain.setEnabled(1 == state ? false : true);
    }



    /**
     * A press calls startDrag and a release calls stopDrag. Returning false lets the click still
     * open the confirm dialog.
     */
    private boolean onDefaultExpTouch(View v, MotionEvent eve) {
        if(eve.getAction() == MotionEvent.ACTION_DOWN)
            startDrag();
        if(eve.getAction() == MotionEvent.ACTION_UP)
            stopDrag();
        return false;
    }

    private void showDefaultExpConfirm(View view) {
        MainActivity.DialogCallback confirmCallback = new MainActivity.DialogCallback() {
            @Override
            public void onConfirm() {
                // Resets only the sliders of the current mode: in auto mode the exposure target
                // (key 8), otherwise time (6) and gain (7). A null autoExpParam counts as manual.
                boolean aeEnable = (null == autoExpParam) ? false : (1 == autoExpParam.curValue);
                // Keys: 8 exposure target, 6 exposure time, 7 gain
                if(aeEnable) {
                    tpLib.SetValue(8, expTargetParam.defaultValue);
                    seekExposure.setValue(expTargetParam.defaultValue);
                } else {
                    tpLib.SetValue(6, expTimeParam.defaultValue);
                    seekExpTime.setValue(expTimeParam.defaultValue);
                    tpLib.SetValue(7, expGainParam.defaultValue);
                    seekGain.setValue(expGainParam.defaultValue);
                }

            }
            @Override
            public void onCancel() {
            }
        };
        MainActivity.showEditDialog(view.getContext(),
                getResources().getString(R.string.str_warn),
                view.getResources().getString(R.string.str_alert_reset),
                view.getResources().getString(R.string.str_btn_confirm),
                null,
                confirmCallback);
    }

    /**
     * Built once and cached in uiHandler, so the repeated calls from onCreateView and
     * onPanelAttach keep the same Handler and only re-point the base handler field.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        if(null != uiHandler) {
            handler = uiHandler;
            return;
        }
        handler = uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                boolean dataNotify = false;
                boolean aeEnable;
                switch (msg.what) {
                    // Show the current values on all sliders
                    case 1394:
                        // Answers the 1394 passed to sendNotify by onPanelAttach after time and
                        // gain are reloaded; it shows curValue, not defaults.
                        seekExposure.setValue(expTargetParam.curValue);
                        seekExpTime.setValue(expTimeParam.curValue);
                        seekGain.setValue(expGainParam.curValue);
                        break;
                    // Exposure target
                    case 1386:
                        // During a drag the value is already in expTargetParam.curValue, so it is
                        // only written to tpLib under key 8. Time (6) and gain (7) below work the
                        // same way.
                        if(dragging) {
                            tpLib.SetValue(8, expTargetParam.curValue);
                            break;
                        }
                        // Outside a drag, DATA is clamped to min..max before it is shown; with max
                        // 100, a DATA of 120 shows as 100.
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if(dataNotify) {
                            expTargetParam.curValue = bundle.getInt("DATA");
                            if (expTargetParam.curValue > expTargetParam.max) {
                                expTargetParam.curValue = expTargetParam.max;
                            }
                            if (expTargetParam.curValue < expTargetParam.min) {
                                expTargetParam.curValue = expTargetParam.min;
                            }
                            expTargetParam.updateCurPos();
                            seekExposure.setValue(expTargetParam.curValue);
                        }
                        break;
                    // Exposure time
                    case 1387:
                        if(dragging) {
                            tpLib.SetValue(6, expTimeParam.curValue);
                            break;
                        }
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if(dataNotify) {
                            expTimeParam.curValue = bundle.getInt("DATA");
                            if (expTimeParam.curValue > expTimeParam.max) {
                                expTimeParam.curValue = expTimeParam.max;
                            }
                            if (expTimeParam.curValue < expTimeParam.min) {
                                expTimeParam.curValue = expTimeParam.min;
                            }
                            expTimeParam.updateCurPos();
                            seekExpTime.setValue(expTimeParam.curValue);
                        }
                        break;
                    // Gain
                    case 1388:
                        if(dragging) {
                            tpLib.SetValue(7, expGainParam.curValue);
                            break;
                        }
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if(dataNotify) {
                            expGainParam.curValue = bundle.getInt("DATA");
                            if (expGainParam.curValue > expGainParam.max) {
                                expGainParam.curValue = expGainParam.max;
                            }
                            if (expGainParam.curValue < expGainParam.min) {
                                expGainParam.curValue = expGainParam.min;
                            }
                            expGainParam.updateCurPos();
                            seekGain.setValue(expGainParam.curValue);
                        }
                        break;
                    // Auto exposure state
                    case 1398:
                        // Does nothing unless NOTIFY is set. The state comes from
                        // autoExpParam.curValue, not from DATA, and is applied to the button and
                        // all three sliders with the same split as toggleAutoExposure, without
                        // writing to tpLib.
                        if(!bundle.getBoolean("NOTIFY"))
                            break;
                        aeEnable = (null != autoExpParam) && (1 == autoExpParam.curValue);
                        autoExpButton.setActivated(aeEnable);
                        seekExposure.setEnabled(aeEnable);
                        seekExpTime.setEnabled(aeEnable ? false : true);
                        seekGain.setEnabled(aeEnable ? false : true);
                        break;
                }
                // A message handled during a drag ends it after its case, including 1394 and 1398.
                if(dragging)
                    stopDrag();
            }
        };
    }

    private void bindButtonListeners() {
        autoExpButton.setOnClickListener(v -> toggleAutoExposure(v));
        defaultExpButton.setOnTouchListener((v, event) -> onDefaultExpTouch(v, event));
        defaultExpButton.setOnClickListener(v -> showDefaultExpConfirm(v));
    }

    /**
     * Exposure time gets value format 2. Enabled states depend only on autoExpParam. A param that
     * is not able keeps its slider's layout range and value, but the mode can still enable that
     * slider. For example, with autoExpParam null the target is disabled while time and gain are
     * enabled.
     */
    @Override
    public void onPanelInit() {
        seekExposure.setListener(this);
        seekExposure.setKey(8);

        seekExpTime.setListener(this);
        seekExpTime.setKey(6);
        seekExpTime.setValueFormat(2);

        seekGain.setListener(this);
        seekGain.setKey(7);

        if(isTpLibAlive()) {
            boolean aeEnable = (null != autoExpParam) && (1 == autoExpParam.curValue);
            seekExposure.setEnabled(aeEnable);
            seekExpTime.setEnabled(aeEnable ? false : true);
            seekGain.setEnabled(aeEnable ? false : true);
            autoExpButton.setActivated(aeEnable);

            if(expTargetParam.able) {
                expTargetParam.updateCurPos();
                seekExposure.setMinValue(expTargetParam.min);
                seekExposure.setMaxValue(expTargetParam.max);
                seekExposure.setValue(expTargetParam.curValue);
            }

            // Time and gain set max before min, unlike the target slider.
            if(expTimeParam.able) {
                expTimeParam.updateCurPos();
                seekExpTime.setMaxValue(expTimeParam.max);
                seekExpTime.setMinValue(expTimeParam.min);
                seekExpTime.setValue(expTimeParam.curValue);
            }

            if(expGainParam.able) {
                expGainParam.updateCurPos();
                seekGain.setMaxValue(expGainParam.max);
                seekGain.setMinValue(expGainParam.min);
                seekGain.setValue(expGainParam.curValue);
            }
        } else {
            // Without tpLib, every control, including both buttons, is disabled.
            autoExpButton.setEnabled(false);
            seekExposure.setEnabled(false);
            seekExpTime.setEnabled(false);
            seekGain.setEnabled(false);
            defaultExpButton.setEnabled(false);
        }
    }

    /**
     * Calls refreshLayer after the base detach, as leaving auto mode does.
     */
    @Override
    protected void onPanelDetach() {
        super.onPanelDetach();
        refreshLayer();
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        seekGain.refreshTitle();
        seekExposure.refreshTitle();
        seekExpTime.refreshTitle();
    }

    /**
     * In auto mode this only attaches the item. In manual mode it reloads time and gain from tpLib
     * (keys 6 and 7) and passes 1394 to sendNotify, the code whose Handler case shows those values
     * on the sliders.
     */
    @Override
    protected void onPanelAttach() {
        super.onPanelAttach();
        initHandler();
        boolean enabled = (null != autoExpParam) && (1 == autoExpParam.curValue);
        if(enabled) {
            attachItem();
        } else {
            expTimeParam.curValue = tpLib.GetValue(6);
            expGainParam.curValue = tpLib.GetValue(7);
            sendNotify(1394, 0);
        }
    }

    /**
     * If the stored auto state and the button differ, callOnClick runs toggleAutoExposure, which
     * flips the button and writes the state back to key 16. For example, curValue 1 with the
     * button inactive turns it on, calls SetValue(16, 1) and then attachItem. Afterwards only able
     * params refresh their sliders.
     */
    @Override
    protected void onPanelShown() {
        boolean state = (null != autoExpParam) && (1 == autoExpParam.curValue);
        if(state != autoExpButton.isActivated())
            autoExpButton.callOnClick();

        if(expTargetParam.able) {
            expTargetParam.updateCurPos();
            seekExposure.setValue(expTargetParam.curValue);
        }

        if(expTimeParam.able) {
            expTimeParam.updateCurPos();
            seekExpTime.setValue(expTimeParam.curValue);
        }

        if(expGainParam.able) {
            expGainParam.updateCurPos();
            seekGain.setValue(expGainParam.curValue);
        }
    }

    /**
     * super runs first. The rest acts only during a drag with a Handler present, and keys 8, 6 and
     * 7 post 1386, 1387 and 1388. For example, dragging gain to 40 stores 40 in
     * expGainParam.curValue and posts 1388, which calls SetValue(7, 40).
     */
    @Override
    public void onValueChanged(int key, int value) {

        super.onValueChanged(key, value);
        if(!dragging || null == uiHandler)
            return;
        switch (key) {
            case 8:
                expTargetParam.curValue = value;
                expTargetParam.updateCurPos();
                uiHandler.sendEmptyMessage(1386);
                break;
            case 6:
                expTimeParam.curValue = value;
                expTimeParam.updateCurPos();
                uiHandler.sendEmptyMessage(1387);
                break;
            case 7:
                expGainParam.curValue = value;
                expGainParam.updateCurPos();
                uiHandler.sendEmptyMessage(1388);
                break;
        }

    }

    /**
     * The views are bound before onPanelInit uses them, and createItem runs before it. attachItem
     * runs last, after the listeners are bound, and only if auto mode is on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_exp, container, false);
        seekExposure = view.findViewById(R.id.sb_exposure);
        seekExpTime = view.findViewById(R.id.sb_exptime);
        seekGain = view.findViewById(R.id.sb_gain);
        autoExpButton = view.findViewById(R.id.auto_exp);
        defaultExpButton = view.findViewById(R.id.default_exp);
        createItem();
        onPanelInit();
        initHandler();
        bindButtonListeners();



        if(null != autoExpParam && 1 == autoExpParam.curValue)
            attachItem();
        return view;
    }

}
