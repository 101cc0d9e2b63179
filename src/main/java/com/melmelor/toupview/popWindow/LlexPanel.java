/*
 * Controls exposure: an auto toggle written under key 16, a compensation toggle under key 0, a
 * reset button, and seekbars for time (key 6) and gain (key 7). The seekbars take this fragment as
 * listener with keys 6 and 7; while dragging, onValueChanged stores the value in the param and
 * posts 1387 or 1388, and the handler's dragging branch writes it to tpLib. When not dragging,
 * those messages update a param only if flagged NOTIFY, clamping DATA into the param's range. Auto
 * mode enables compensation and disables both seekbars, manual the reverse, and onAutoClick,
 * message 1398 and onPanelInit all keep that rule.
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

public class LlexPanel extends BasePanelFragment {
    private View rootView = null;
    private ImageButton defaultButton = null, autoButton = null, compensationButton = null;
    private PanelSeekbar timeSeekbar = null, gainSeekbar = null;

    /**
     * Touch down starts a drag and touch up stops it; returning false lets the view go on to
     * handle the tap, so the reset click still fires.
     */
    private boolean onDefaultTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            startDrag();
        if (event.getAction() == MotionEvent.ACTION_UP)
            stopDrag();
        return false;
    }

    private void onAutoClick(View v) {
        autoButton.setActivated(!autoButton.isActivated());
        if (autoButton.isActivated())
            tpLib.SetValue(16, 1);
        else
            tpLib.SetValue(16, 0);
        // Read after the toggle, so it is the new mode: off becoming on gives isAuto true, value
        // 1, compensation enabled and both seekbars disabled.
        boolean isAuto = autoButton.isActivated();
        autoExpParam.curValue = isAuto ? 1 : 0;
        tpLib.SetValue(16, autoExpParam.curValue);
        compensationButton.setEnabled(isAuto);
        timeSeekbar.setEnabled(!isAuto);
        gainSeekbar.setEnabled(!isAuto);
    }

    private void onResetClick(View v) {
        // Only confirm acts; cancel leaves every value unchanged.
        MainActivity.DialogCallback cb = new MainActivity.DialogCallback() {
            @Override
            public void onConfirm() {
                // This runs only on confirm. tpLib is written first, then the seekbars.
                tpLib.SetValue(6, expTimeParam.defaultValue);
                tpLib.SetValue(7, expGainParam.defaultValue);
                gainSeekbar.setValue(expGainParam.defaultValue);
                timeSeekbar.setValue(expTimeParam.defaultValue);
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

    private void onCompensationClick(View v) {
        compensationButton.setActivated(!compensationButton.isActivated());
        // The activated state after the toggle is written as 1 or 0.
        tpLib.SetValue(0, compensationButton.isActivated() ? 1 : 0);
    }

    /**
     * Kept per instance so repeated attaches reuse one Handler.
     */
    private Handler uiHandler = null;

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // The handler is built once per instance. Later calls, such as from onPanelAttach, only
        // put it back into the shared handler field.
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
                    // exposure time update
                    case 1387:
                        // Outside a drag only a NOTIFY message changes the value, and DATA is
                        // clamped: with max 1000, DATA 1500 stores 1000 before the seekbar moves.
                        if (!dragging) {
                            if (bundle.getBoolean("NOTIFY")) {
                                expTimeParam.curValue = bundle.getInt("DATA");

                                if (expTimeParam.curValue > expTimeParam.max) expTimeParam.curValue = expTimeParam.max;
                                if (expTimeParam.curValue < expTimeParam.min) expTimeParam.curValue = expTimeParam.min;
                                expTimeParam.updateCurPos();
                                timeSeekbar.setValue(expTimeParam.curValue);
                            }
                        } else {
                            // During a drag the param already holds the seekbar value from
                            // onValueChanged, so it goes straight to tpLib under key 6.
                            tpLib.SetValue(6, expTimeParam.curValue);
                        }
                        break;

                    // exposure gain update
                    case 1388:
                        if (!dragging) {
                            if (bundle.getBoolean("NOTIFY")) {
                                expGainParam.curValue = bundle.getInt("DATA");

                                if (expGainParam.curValue > expGainParam.max) expGainParam.curValue = expGainParam.max;
                                if (expGainParam.curValue < expGainParam.min) expGainParam.curValue = expGainParam.min;
                                expGainParam.updateCurPos();
                                gainSeekbar.setValue(expGainParam.curValue);
                            }
                        } else {
                            // As with time, the dragged gain value is written under key 7.
                            tpLib.SetValue(7, expGainParam.curValue);
                        }

                        break;

                    // Redraws both seekbars from the params; onPanelAttach posts this after
                    // re-reading them from tpLib.
                    case 1394:
                        timeSeekbar.setValue(expTimeParam.curValue);
                        gainSeekbar.setValue(expGainParam.curValue);
                        break;

                    case 1398:
                        if (bundle.getBoolean("NOTIFY")) {
                            // A null autoExpParam counts as manual. Compensation is enabled only in
                            // auto mode, and the seekbars only in manual mode.
                            boolean isAuto = autoExpParam != null && autoExpParam.curValue == 1;

                            autoButton.setActivated(isAuto);
                            compensationButton.setEnabled(isAuto);
                            gainSeekbar.setEnabled(!isAuto);
                            timeSeekbar.setEnabled(!isAuto);
                        }
                        break;

                    case 1404:
                        if (bundle.getBoolean("NOTIFY")) {
                            // The button mirrors the inherited compensationActive flag, not data
                            // in the message.
                            compensationButton.setActivated(compensationActive);
                        }
                        break;
                }

                // Any message handled during a drag ends it, after the value above has been
                // written.
                if (dragging) stopDrag();
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindClickListeners() {
        autoButton.setOnClickListener(v -> onAutoClick(v));
        compensationButton.setOnClickListener(v -> onCompensationClick(v));
        defaultButton.setOnTouchListener((v, event) -> onDefaultTouch(v, event));
        defaultButton.setOnClickListener(v -> onResetClick(v));
    }

    @Override
    public void onPanelInit() {
        // Binding keys 6 and 7 here matches the keys onValueChanged switches on.
        gainSeekbar.setListener(this);
        gainSeekbar.setKey(7);
        timeSeekbar.setListener(this);
        timeSeekbar.setKey(6);
        timeSeekbar.setValueFormat(2);

        if (isTpLibAlive()) {
            boolean isAuto = autoExpParam != null && autoExpParam.curValue == 1;

            autoButton.setActivated(isAuto);
            compensationButton.setEnabled(isAuto);
            compensationButton.setActivated(compensationActive);

            timeSeekbar.setEnabled(!isAuto);
            gainSeekbar.setEnabled(!isAuto);

            // Ranges and values are loaded only for params marked able; the others keep what the
            // seekbar already shows.
            if (expTimeParam.able) {
                expTimeParam.updateCurPos();
                timeSeekbar.setMaxValue(expTimeParam.max);
                timeSeekbar.setMinValue(expTimeParam.min);
                timeSeekbar.setValue(expTimeParam.curValue);
            }
            if (expGainParam.able) {
                expGainParam.updateCurPos();
                gainSeekbar.setMaxValue(expGainParam.max);
                gainSeekbar.setMinValue(expGainParam.min);
                gainSeekbar.setValue(expGainParam.curValue);
            }
        } else {
            // Without a live tpLib every control, the reset button included, is disabled.
            autoButton.setEnabled(false);
            defaultButton.setEnabled(false);
            compensationButton.setEnabled(false);
            gainSeekbar.setEnabled(false);
            timeSeekbar.setEnabled(false);
        }
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        gainSeekbar.refreshTitle();
        timeSeekbar.refreshTitle();
    }

    @Override
    protected void onPanelAttach() {
        super.onPanelAttach();
        // On show, this panel's handler is reinstalled. In manual mode both values are re-read
        // from tpLib and 1394 is posted so the seekbars redraw from them.
        initHandler();
        boolean isAuto = autoExpParam != null && autoExpParam.curValue == 1;
        if (!isAuto) {
            expTimeParam.curValue = tpLib.GetValue(6);
            expGainParam.curValue = tpLib.GetValue(7);
            sendNotify(1394, 0);
        }
    }

    @Override
    protected void onPanelShown() {
        // If the button disagrees with the param, callOnClick runs onAutoClick, which flips the
        // button and writes the param's mode back: param 1 with the button off ends with the
        // button on and 1 written.
        boolean isAuto = autoExpParam != null && autoExpParam.curValue == 1;
        if (isAuto != autoButton.isActivated()) {
            autoButton.callOnClick();
        }
        // Only able params are pushed to the seekbars when the panel is shown.
        if (expTimeParam.able) {
            expTimeParam.updateCurPos();
            timeSeekbar.setValue(expTimeParam.curValue);
        }
        if (expGainParam.able) {
            expGainParam.updateCurPos();
            gainSeekbar.setValue(expGainParam.curValue);
        }
    }

    @Override
    public void onValueChanged(int key, int value) {
        super.onValueChanged(key, value);
        // This acts only while dragging and once uiHandler exists. The param is updated here, and
        // the tpLib write happens in the handler's dragging branch.
        if (dragging && uiHandler != null) {
            // Keys other than 6 and 7 are ignored.
            switch (key) {
                case 6:
                    // The param takes the dragged value before the message is posted, so the
                    // handler writes the latest value.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_llexp, container, false);
        autoButton = rootView.findViewById(R.id.auto_llex);
        defaultButton = rootView.findViewById(R.id.default_llex);
        compensationButton = rootView.findViewById(R.id.conpensation_llex);
        timeSeekbar = rootView.findViewById(R.id.sb_llextime);
        gainSeekbar = rootView.findViewById(R.id.sb_llexgain);

        // Controls are set up before the handler and listeners exist, so the first draw uses the
        // inherited param state.
        onPanelInit();
        initHandler();
        bindClickListeners();
        return rootView;
    }
}
