/*
 * During a drag, which onDefaultTouch starts on touch down and stops on touch up, seekbar changes
 * reported to onValueChanged under keys 1 and 5 are stored in the params and posted as 1405 or
 * 1406, and the handler writes them to tpLib. Outside a drag, those messages update a param only
 * when flagged NOTIFY, clamping DATA into its range. Reset asks for confirmation and restores
 * defaults only for sliders that are enabled. The Handler is built once per instance and put back
 * into the shared handler field on each attach, and onPanelInit and onPanelShown redraw the
 * sliders from the params.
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

/**
 * Sharpness slider (key 1, backed by sharpnessParam), denoise slider (key 5, backed by
 * denoiseParam) and a reset button.
 */
public class MiscPanel extends BasePanelFragment {
    private View rootView;
    private ImageButton defaultButton;
    private PanelSeekbar sharpnessSeekbar, denoiseSeekbar;

    /**
     * Returning false lets the view handle the tap as usual, so the reset click still fires after
     * touch up stops the drag.
     */
    private boolean onDefaultTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            startDrag();
        if (event.getAction() == MotionEvent.ACTION_UP)
            stopDrag();
        return false;
    }

    private void onResetClick(View v) {
        MainActivity.DialogCallback cb = new MainActivity.DialogCallback() {
            @Override
            public void onConfirm() {
                // Only enabled sliders are reset, tpLib before the slider; a disabled slider's
                // param keeps its value.
                if (sharpnessSeekbar.isEnabled()) {
                    tpLib.SetValue(1, sharpnessParam.defaultValue);
                    sharpnessSeekbar.setValue(sharpnessParam.defaultValue);
                }
                if (denoiseSeekbar.isEnabled()) {
                    tpLib.SetValue(5, denoiseParam.defaultValue);
                    denoiseSeekbar.setValue(denoiseParam.defaultValue);
                }
            }

            @Override
            public void onCancel() {

            }
        };

        MainActivity.showEditDialog(v.getContext(), getResources().getString(R.string.str_warn),
                v.getResources().getString(R.string.str_alert_reset),
                v.getResources().getString(R.string.str_btn_confirm),
                null, cb);
    }

    /**
     * Kept per instance so repeated attaches reuse one Handler.
     */
    private Handler uiHandler = null;
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        if (uiHandler != null) {
            handler = uiHandler;
            return;
        }
        handler = uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    // sharpness update
                    case 1405:
                        // Outside a drag only a NOTIFY message changes the value, and DATA is
                        // clamped: with range 0 to 100, DATA -5 stores 0.
                        if (!dragging) {
                            if (bundle.getBoolean("NOTIFY")) {
                                sharpnessParam.curValue = bundle.getInt("DATA");

                                if (sharpnessParam.curValue > sharpnessParam.max) sharpnessParam.curValue = sharpnessParam.max;
                                if (sharpnessParam.curValue < sharpnessParam.min) sharpnessParam.curValue = sharpnessParam.min;
                                sharpnessParam.updateCurPos();
                                sharpnessSeekbar.setValue(sharpnessParam.curValue);
                            }
                        } else {
                            // During a drag the param already holds the slider value from
                            // onValueChanged, so it goes straight to tpLib under key 1.
                            tpLib.SetValue(1, sharpnessParam.curValue);
                        }
                        break;
                    // denoise update
                    case 1406:
                        if (!dragging) {
                            if (bundle.getBoolean("NOTIFY")) {
                                denoiseParam.curValue = bundle.getInt("DATA");

                                if (denoiseParam.curValue > denoiseParam.max) denoiseParam.curValue = denoiseParam.max;
                                if (denoiseParam.curValue < denoiseParam.min) denoiseParam.curValue = denoiseParam.min;
                                denoiseParam.updateCurPos();
                                denoiseSeekbar.setValue(denoiseParam.curValue);
                            }
                        } else {
                            // The dragged denoise value is written under key 5.
                            tpLib.SetValue(5, denoiseParam.curValue);
                        }
                        break;
                }

                // Any message handled during a drag ends it, after the write above.
                if (dragging) stopDrag();
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindClickListeners() {
        defaultButton.setOnTouchListener((v, event) -> onDefaultTouch(v, event));
        defaultButton.setOnClickListener(v -> onResetClick(v));
    }

    @Override
    public void onPanelInit() {
        sharpnessSeekbar.setListener(this);
        // Keys 1 and 5 match the cases onValueChanged switches on.
        sharpnessSeekbar.setKey(1);
        denoiseSeekbar.setListener(this);
        denoiseSeekbar.setKey(5);

        if (isTpLibAlive()) {
            // Each slider is enabled from its own param's able flag.
            sharpnessSeekbar.setEnabled(sharpnessParam.able);
            denoiseSeekbar.setEnabled(denoiseParam.able);

            // Range and value are loaded only for able params.
            if (sharpnessParam.able) {
                sharpnessParam.updateCurPos();
                sharpnessSeekbar.setMinValue(sharpnessParam.min);
                sharpnessSeekbar.setMaxValue(sharpnessParam.max);
                sharpnessSeekbar.setValue(sharpnessParam.curValue);
            }
            if (denoiseParam.able) {
                denoiseParam.updateCurPos();
                denoiseSeekbar.setValue(denoiseParam.curValue);
                denoiseSeekbar.setMaxValue(denoiseParam.max);
                denoiseSeekbar.setMinValue(denoiseParam.min);
            }

            // Reset is usable when at least one slider can change.
            defaultButton.setEnabled(sharpnessParam.able || denoiseParam.able);
        } else {
            // Without a live tpLib nothing on the panel can be used.
            sharpnessSeekbar.setEnabled(false);
            denoiseSeekbar.setEnabled(false);
            defaultButton.setEnabled(false);
        }
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        // Titles are refreshed so a configuration change shows current text.
        denoiseSeekbar.refreshTitle();
        sharpnessSeekbar.refreshTitle();
    }

    @Override
    protected void onPanelAttach() {
        super.onPanelAttach();
        // Puts this panel's Handler back into the shared handler field on attach.
        initHandler();
    }

    @Override
    protected void onPanelShown() {
        // Redraws on show from the params, skipping any that are not able.
        if (sharpnessParam.able) {
            sharpnessParam.updateCurPos();
            sharpnessSeekbar.setValue(sharpnessParam.curValue);
        }
        if (denoiseParam.able) {
            denoiseParam.updateCurPos();
            denoiseSeekbar.setValue(denoiseParam.curValue);
        }
    }

    @Override
    public void onValueChanged(int key, int value) {
        super.onValueChanged(key, value);
        // This acts only while dragging and once uiHandler exists. The handler's dragging branch
        // does the tpLib write.
        if (dragging && uiHandler != null) {
            switch (key) {
                case 1:
                    // The param takes the dragged value before posting, so the handler writes the
                    // latest value.
                    sharpnessParam.curValue = value;
                    sharpnessParam.updateCurPos();
                    uiHandler.sendEmptyMessage(1405);
                    break;
                case 5:
                    denoiseParam.curValue = value;
                    denoiseParam.updateCurPos();
                    uiHandler.sendEmptyMessage(1406);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_misc, container, false);
        defaultButton = rootView.findViewById(R.id.default_misc);
        sharpnessSeekbar = rootView.findViewById(R.id.sb_sharpness);
        denoiseSeekbar = rootView.findViewById(R.id.sb_denoise);

        // Sliders are set up before the handler and listeners exist, so the first draw uses the
        // inherited param state.
        onPanelInit();
        initHandler();
        bindClickListeners();
        return rootView;
    }
}
