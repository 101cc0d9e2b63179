/*
 * Shows five image-adjustment sliders (hue, saturation, brightness, contrast, gamma) and keeps
 * them in step with values held through tpLib and in the param objects shared with the base panel.
 * onCreateView binds the views. Then onPanelInit sets each slider's key, range, value and enabled
 * state, initHandler builds the Handler, and bindButtonListeners wires the reset button. Slider
 * moves arrive in onValueChanged, which acts only while dragging: it stores the value and posts a
 * message, and the Handler then writes that value to tpLib. Outside a drag, the Handler instead
 * takes notified values from a message bundle, clamps them and shows them. The reset button
 * restores defaults after a confirm dialog.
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

public class ColorPanelFragment extends BasePanelFragment {

    private PanelSeekbar seekHue = null;
    private PanelSeekbar seekSaturation = null;
    private PanelSeekbar seekBrightness = null;
    private PanelSeekbar seekContrast = null;
    private PanelSeekbar seekGamma = null;
    private ImageButton resetButton = null;

    /**
     * Kept between calls to initHandler so the same Handler is reused instead of a new one being
     * made each time the panel is shown.
     */
    private Handler uiHandler = null;

    /**
     * A press calls startDrag and a release calls stopDrag, so the dragging state spans the
     * gesture. Returning false leaves the event unconsumed, so the click listener still fires and
     * opens the confirm dialog.
     */
    private boolean onResetTouch(View view, MotionEvent eve) {
        if(eve.getAction() == MotionEvent.ACTION_DOWN)
            startDrag();
        if(eve.getAction() == MotionEvent.ACTION_UP)
            stopDrag();
        return false;
    }

    /**
     * Asks before resetting; cancelling does nothing.
     */
    private void showResetConfirm(View view) {
        MainActivity.DialogCallback confirmCallback = new MainActivity.DialogCallback() {
            // Only enabled sliders are reset. Each one's default is sent to tpLib under its key
            // and shown on the slider, so a slider disabled in onPanelInit (param not able, or
            // tpLib not alive) keeps its value.
            @Override
            public void onConfirm() {
                // Keys: 12 hue, 13 saturation, 11 contrast, 14 brightness, 15 gamma
                if(seekHue.isEnabled()) {
                    tpLib.SetValue(12, hueParam.defaultValue);
                    seekHue.setValue(hueParam.defaultValue);
                }
                if(seekSaturation.isEnabled()) {
                    tpLib.SetValue(13, saturationParam.defaultValue);
                    seekSaturation.setValue(saturationParam.defaultValue);
                }
                if(seekContrast.isEnabled()) {
                    tpLib.SetValue(11, contrastParam.defaultValue);
                    seekContrast.setValue(contrastParam.defaultValue);
                }
                if(seekBrightness.isEnabled()) {
                    tpLib.SetValue(14, brightnessParam.defaultValue);
                    seekBrightness.setValue(brightnessParam.defaultValue);
                }
                if(seekGamma.isEnabled()) {
                    tpLib.SetValue(15, gammaParam.defaultValue);
                    seekGamma.setValue(gammaParam.defaultValue);
                }
            }

            @Override
            public void onCancel() {
            }
        };
        // The dialog opens in the button's context, and confirmCallback receives the user's
        // choice.
        MainActivity.showEditDialog(view.getContext(),
                getResources().getString(R.string.str_warn),
                view.getResources().getString(R.string.str_alert_reset),
                view.getResources().getString(R.string.str_btn_confirm),
                null,
                confirmCallback);
    }

    /**
     * Creates the Handler once and caches it in uiHandler. Later calls only point the base class's
     * handler field at the cached instance, so onCreateView and onPanelAttach can both call this
     * without replacing a Handler that messages were already posted to. The no-argument
     * constructor ties it to the looper of the creating thread.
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
                // getData returns an empty Bundle when none was set, so the empty messages posted
                // by onValueChanged still yield a Bundle here.
                Bundle bundle = msg.getData();
                boolean dataNotify = false;
                switch (msg.what) {
                    // Show the default values on all sliders
                    case 1396:
                        seekHue.setValue(hueParam.defaultValue);
                        seekContrast.setValue(contrastParam.defaultValue);
                        seekBrightness.setValue(brightnessParam.defaultValue);
                        seekGamma.setValue(gammaParam.defaultValue);
                        seekSaturation.setValue(saturationParam.defaultValue);
                        break;
                    // Hue
                    case 1389:
                        // During a drag the value is already in hueParam.curValue (stored by
                        // onValueChanged), so this branch only writes it to tpLib under key 12 and
                        // skips the bundle.
                        if(dragging) {
                            tpLib.SetValue(12, hueParam.curValue);
                            break;
                        }
                        // Outside a drag the message is expected to carry NOTIFY and DATA. A
                        // missing NOTIFY reads as false and leaves the slider unchanged.
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if (dataNotify) {
                            hueParam.curValue = bundle.getInt("DATA");
                            // Clamps to the param's range before showing it: with min 0 and max
                            // 100, a DATA of 130 becomes 100 and -5 becomes 0.
                            if (hueParam.curValue > hueParam.max) {
                                hueParam.curValue = hueParam.max;
                            }
                            if (hueParam.curValue < hueParam.min) {
                                hueParam.curValue = hueParam.min;
                            }
                            // updateCurPos runs after clamping and before setValue, the same order
                            // used in onPanelInit and onPanelShown.
                            hueParam.updateCurPos();
                            seekHue.setValue(hueParam.curValue);
                        }
                        break;
                    // Saturation
                    case 1390:
                        // Saturation uses the same pattern with key 13. Brightness, contrast and
                        // gamma below follow it with keys 14, 11 and 15.
                        if(dragging) {
                            tpLib.SetValue(13, saturationParam.curValue);
                            break;
                        }
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if (dataNotify) {
                            saturationParam.curValue = bundle.getInt("DATA");
                            if (saturationParam.curValue > saturationParam.max) {
                                saturationParam.curValue = saturationParam.max;
                            }
                            if (saturationParam.curValue < saturationParam.min) {
                                saturationParam.curValue = saturationParam.min;
                            }

                            saturationParam.updateCurPos();
                            seekSaturation.setValue(saturationParam.curValue);
                        }
                        break;
                    // Brightness
                    case 1391:
                        if(dragging) {
                            tpLib.SetValue(14, brightnessParam.curValue);
                            break;
                        }
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if (dataNotify) {
                            brightnessParam.curValue = bundle.getInt("DATA");
                            if (brightnessParam.curValue > brightnessParam.max) {
                                brightnessParam.curValue = brightnessParam.max;
                            }
                            if (brightnessParam.curValue < brightnessParam.min) {
                                brightnessParam.curValue = brightnessParam.min;
                            }
                            brightnessParam.updateCurPos();
                            seekBrightness.setValue(brightnessParam.curValue);
                        }
                        break;
                    // Contrast
                    case 1392:
                        if(dragging) {
                            tpLib.SetValue(11, contrastParam.curValue);
                            break;
                        }
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if (dataNotify) {
                            contrastParam.curValue = bundle.getInt("DATA");
                            if (contrastParam.curValue > contrastParam.max) {
                                contrastParam.curValue = contrastParam.max;
                            }
                            if (contrastParam.curValue < contrastParam.min) {
                                contrastParam.curValue = contrastParam.min;
                            }
                            contrastParam.updateCurPos();
                            seekContrast.setValue(contrastParam.curValue);
                        }
                        break;
                    // Gamma
                    case 1393:
                        if(dragging) {
                            tpLib.SetValue(15, gammaParam.curValue);
                            break;
                        }
                        dataNotify = bundle.getBoolean("NOTIFY");
                        if (dataNotify) {
                            gammaParam.curValue = bundle.getInt("DATA");
                            if (gammaParam.curValue > gammaParam.max) {
                                gammaParam.curValue = gammaParam.max;
                            }
                            if (gammaParam.curValue < gammaParam.min) {
                                gammaParam.curValue = gammaParam.min;
                            }
                            gammaParam.updateCurPos();
                            seekGamma.setValue(gammaParam.curValue);
                        }
                        break;
                }
                // Runs after every case, including 1396, so a message handled during a drag ends
                // it once its case has run.
                if(dragging)
                    stopDrag();
            }
        };
    }

    /**
     * The lint suppression covers the touch listener, which never calls performClick; click
     * handling stays with setOnClickListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindButtonListeners() {
        resetButton.setOnTouchListener((view, event) -> onResetTouch(view, event));
        resetButton.setOnClickListener(v -> showResetConfirm(v));
    }

    /**
     * Needs the views bound by onCreateView. Each slider gets this fragment as listener and the
     * key its Handler case writes: hue 12, saturation 13, brightness 14, contrast 11, gamma 15.
     * onValueChanged switches on the same numbers.
     */
    @Override
    public void onPanelInit() {
        seekBrightness.setListener(this);
        seekBrightness.setKey(14);

        seekGamma.setListener(this);
        seekGamma.setKey(15);

        seekSaturation.setListener(this);
        seekSaturation.setKey(13);

        seekContrast.setListener(this);
        seekContrast.setKey(11);

        seekHue.setListener(this);
        seekHue.setKey(12);

        // Ranges and values are loaded only when tpLib is alive. Each slider gets min, then max,
        // then value, and is enabled only if its param is able. Otherwise every slider and the
        // reset button are disabled and keep their layout values.
        if(isTpLibAlive()) {
            // Value format 1 is applied to gamma only when gamma is able.
            if(gammaParam.able) {
                seekGamma.setValueFormat(1);
            }
            hueParam.updateCurPos();
            seekHue.setMinValue(hueParam.min);
            seekHue.setMaxValue(hueParam.max);
            seekHue.setValue(hueParam.curValue);
            seekHue.setEnabled(hueParam.able);

            saturationParam.updateCurPos();
            seekSaturation.setMinValue((saturationParam.min));
            seekSaturation.setMaxValue((saturationParam.max));
            seekSaturation.setValue(saturationParam.curValue);
            seekSaturation.setEnabled(saturationParam.able);

            brightnessParam.updateCurPos();
            seekBrightness.setMinValue(brightnessParam.min);
            seekBrightness.setMaxValue(brightnessParam.max);
            seekBrightness.setValue(brightnessParam.curValue);
            seekBrightness.setEnabled(brightnessParam.able);

            contrastParam.updateCurPos();
            seekContrast.setMinValue(contrastParam.min);
            seekContrast.setMaxValue(contrastParam.max);
            seekContrast.setValue(contrastParam.curValue);
            seekContrast.setEnabled(contrastParam.able);

            gammaParam.updateCurPos();
            seekGamma.setMinValue(gammaParam.min);
            seekGamma.setMaxValue(gammaParam.max);
            seekGamma.setValue(gammaParam.curValue);
            seekGamma.setEnabled(gammaParam.able);
        } else {
            seekHue.setEnabled(false);
            seekSaturation.setEnabled(false);
            seekBrightness.setEnabled(false);
            seekContrast.setEnabled(false);
            seekGamma.setEnabled(false);
            resetButton.setEnabled(false);
        }
    }

    @Override
    public void onConfigChanged() {
        seekBrightness.refreshTitle();
        seekContrast.refreshTitle();
        seekGamma.refreshTitle();
        seekSaturation.refreshTitle();
        seekHue.refreshTitle();
    }

    /**
     * Runs initHandler on every attach; after the first call it only re-points the base handler
     * field at the cached Handler.
     */
    @Override
    protected void onPanelAttach() {
        super.onPanelAttach();
        initHandler();
    }

    /**
     * Reapplies each param's curValue to its slider. Unlike onPanelInit, it leaves ranges and
     * enabled states untouched.
     */
    @Override
    protected void onPanelShown() {
        hueParam.updateCurPos();
        seekHue.setValue(hueParam.curValue);

        saturationParam.updateCurPos();
        seekSaturation.setValue(saturationParam.curValue);

        brightnessParam.updateCurPos();
        seekBrightness.setValue(brightnessParam.curValue);

        contrastParam.updateCurPos();
        seekContrast.setValue(contrastParam.curValue);

        gammaParam.updateCurPos();
        seekGamma.setValue(gammaParam.curValue);
    }

    /**
     * super runs first for every key. The rest acts only during a drag and once the Handler
     * exists: it stores the value, updates the position, and posts an empty message whose case
     * writes the value to tpLib on the Handler's thread. For example, dragging hue to 30 sets
     * hueParam.curValue to 30 and posts 1389, which calls SetValue(12, 30). Unknown keys are
     * ignored.
     */
    @Override
    public void onValueChanged(int key, int value) {
        super.onValueChanged(key, value);
        if(!dragging || null == uiHandler)
            return;
        switch (key) {
            case 12:
                hueParam.curValue = value;
                hueParam.updateCurPos();
                uiHandler.sendEmptyMessage(1389);
                break;
            case 13:
                saturationParam.curValue = value;
                saturationParam.updateCurPos();
                uiHandler.sendEmptyMessage(1390);
                break;
            case 14:
                brightnessParam.curValue = value;
                brightnessParam.updateCurPos();
                uiHandler.sendEmptyMessage(1391);
                break;
            case 11:
                contrastParam.curValue = value;
                contrastParam.updateCurPos();
                uiHandler.sendEmptyMessage(1392);
                break;
            case 15:
                gammaParam.curValue = value;
                gammaParam.updateCurPos();
                uiHandler.sendEmptyMessage(1393);
                break;
        }
    }

    /**
     * Order matters here. The views must be found before onPanelInit touches them, the Handler
     * must exist before onValueChanged can post to it, and the button listeners are bound last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_color, container, false);
        seekBrightness = view.findViewById(R.id.sb_brightness);
        seekHue = view.findViewById(R.id.sb_hue);
        seekContrast = view.findViewById(R.id.sb_contrast);
        seekSaturation = view.findViewById(R.id.sb_saturation);
        seekGamma = view.findViewById(R.id.sb_gamma);
        resetButton = view.findViewById(R.id.default_color);
        onPanelInit();
        initHandler();
        bindButtonListeners();
        return view;
    }

}
