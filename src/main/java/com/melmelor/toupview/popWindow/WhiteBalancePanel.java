/*
 * Drives colour temperature and tint sliders plus auto and reset-to-default buttons for the camera
 * behind tpLib, on top of BaseExposurePanelFragment. A slider drag reaches onValueChanged, which
 * stores the value and posts an empty message to uiHandler. handleMessage then writes that value
 * to tpLib under key 9 or 10, or, for a message flagged NOTIFY, clamps the reported value and
 * moves the slider. Reset writes each enabled slider's default after a confirmation dialog.
 * initHandler runs from both onCreateView and onPanelAttach and keeps one handler, pointing the
 * base handler field at it each time.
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

public class WhiteBalancePanel extends BaseExposurePanelFragment {

	private ImageButton autoWbButton = null;
	private ImageButton defaultWbButton = null;
	private PanelSeekbar tempSeekbar = null;
	private PanelSeekbar tintSeekbar= null;
	
	private Handler uiHandler = null;
	
	
	
	/**
	 * Brackets a press with startDrag and stopDrag; returning false lets the click listener still
	 * fire.
	 */
	private boolean onDefaultWbTouch(View v, MotionEvent m) {
		if (m.getAction() == MotionEvent.ACTION_DOWN) {
			startDrag();
		}
		if (m.getAction() == MotionEvent.ACTION_UP) {
			stopDrag();
		}
		return false;
	}

	// Callback for regaining default white balance value
	private void onDefaultWbClick(View view) {
		MainActivity.DialogCallback cb = new MainActivity.DialogCallback() {
            @Override
            public void onConfirm() {
                // Only enabled sliders are reset, so a parameter that was not able when the panel
                // was set up keeps its value.
                if (tempSeekbar.isEnabled()) {
                    tpLib.SetValue(9, colorTempParam.defaultValue);
                    tempSeekbar.setValue(colorTempParam.defaultValue);
                }
                if (tintSeekbar.isEnabled()) {
                    tpLib.SetValue(10, tintParam.defaultValue);
                    tintSeekbar.setValue(tintParam.defaultValue);
                }
            }

            @Override
            public void onCancel() {

            }
        };

		// The reset happens only on confirm; onCancel leaves every value as it is.
		MainActivity.showEditDialog(view.getContext(), getResources().getString(R.string.str_warn), view.getResources().getString(R.string.str_alert_reset),
				view.getResources().getString(R.string.str_btn_confirm), null, cb);

	}

	
	
	public WhiteBalancePanel(GraphicLayer src) {
		super(src);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// This is called again on every show. Reusing the instance only points the base handler
		// back at it.
		if (uiHandler != null) {
			handler = uiHandler;
			return;
		}
		
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();

				switch (msg.what) {

				case 1384: {
					// While dragging, the empty message only pushes the temperature slider's value
					// to tpLib. Otherwise a NOTIFY value is clamped into range before the slider
					// moves.
					if (dragging) {
						tpLib.SetValue(9, colorTempParam.curValue);
					} else if (data.getBoolean("NOTIFY")) {

						colorTempParam.curValue = data.getInt("DATA");
						if (colorTempParam.curValue > colorTempParam.max)
							colorTempParam.curValue = colorTempParam.max;
						if (colorTempParam.curValue < colorTempParam.min)
							colorTempParam.curValue = colorTempParam.min;
						colorTempParam.updateCurPos();
						tempSeekbar.setValue(colorTempParam.curValue);
						
					}
				}
					break;

				// Same as 1384, for tint under key 10.
				case 1385: {
					if (dragging) {

						tpLib.SetValue(10, tintParam.curValue);
					} else if (data.getBoolean("NOTIFY")) {
						tintParam.curValue = data.getInt("DATA");
						if (tintParam.curValue > tintParam.max)
							tintParam.curValue = tintParam.max;
						if (tintParam.curValue < tintParam.min)
							tintParam.curValue = tintParam.min;
						tintParam.updateCurPos();
						tintSeekbar.setValue(tintParam.curValue);
					}
				}
					break;
				}
				
				// stopDrag follows any message handled during a drag.
				if (dragging) {
					stopDrag();
				}
			}
		};
		handler = uiHandler;
	}
	
	
	
    @SuppressLint("ClickableViewAccessibility")
	private void setupTouchListeners() {
        // Same press bracketing as onDefaultWbTouch.
        autoWbButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    startDrag();
                }
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    stopDrag();
                }
                return false;
            }
        });
        
        // Sends mode 1 under key 17 and changes no local state, since this panel's handler takes
        // no mode message.
        autoWbButton.setOnClickListener(view -> tpLib.SetValue(17, 1));

        defaultWbButton.setOnTouchListener((view, motionEvent) -> onDefaultWbTouch(view, motionEvent));

        defaultWbButton.setOnClickListener(view -> onDefaultWbClick(view));
    }


	@Override
	public void onPanelInit() {
		// Keys 9 and 10 tell the sliders apart in onValueChanged and match the tpLib keys in the
		// handler.
		tempSeekbar.setListener(this);
		tempSeekbar.setKey(9);

		tintSeekbar.setListener(this);
		tintSeekbar.setKey(10);

		// Without a live tpLib every control is disabled, so the reset dialog can't be reached.
		if (isTpLibAlive()) {
			tempSeekbar.setEnabled(colorTempParam.able);
			tintSeekbar.setEnabled(tintParam.able);

			if (colorTempParam.able) {
				colorTempParam.updateCurPos();
				tempSeekbar.setMaxValue(colorTempParam.max);
				tempSeekbar.setMinValue(colorTempParam.min);
				tempSeekbar.setValue(colorTempParam.curValue);
			}

			if (tintParam.able) {
				tintParam.updateCurPos();
				tintSeekbar.setMaxValue(tintParam.max);
				tintSeekbar.setMinValue(tintParam.min);
				tintSeekbar.setValue(tintParam.curValue);
			}
			
            // The auto button follows the tint parameter's able flag; the default button stays
            // enabled.
            autoWbButton.setEnabled(tintParam.able);
		} else {
			tempSeekbar.setEnabled(false);
			tintSeekbar.setEnabled(false);
            autoWbButton.setEnabled(false);
            defaultWbButton.setEnabled(false);
		}


	}

	@Override
	protected void onPanelDetach() {
		super.onPanelDetach();
		refreshLayer();
	}

	/**
	 * Slider titles are redrawn after a configuration change.
	 */
	@Override
	public void onConfigChanged() {
		super.onConfigChanged();
		tempSeekbar.refreshTitle();
		tintSeekbar.refreshTitle();
	}
	
	@Override
	protected void onPanelAttach() {
		super.onPanelAttach();
		// Points the base handler back at uiHandler on every attach.
		initHandler();
		// The item is attached on every show, whatever the white balance mode.
		attachItem();
	}

	@Override
	protected void onPanelShown() {
		// Values are read again on show so the sliders reflect changes made while the panel was
		// hidden.
		if (colorTempParam.able) {
			colorTempParam.updateCurPos();
			tempSeekbar.setValue(colorTempParam.curValue);
		}

		if (tintParam.able) {
			tintParam.updateCurPos();
			tintSeekbar.setValue(tintParam.curValue);
		}
		

	}

	@Override
	public void onValueChanged(int key, int value) {
		super.onValueChanged(key, value);

		// Only drags are forwarded; with no handler yet, the change stops at the base class.
		if (!dragging || uiHandler == null) {
			return;
		}

		switch (key) {
		case 9:
			colorTempParam.curValue = value;
			colorTempParam.updateCurPos();
			// The tpLib write is done by the handler, not here.
			uiHandler.sendEmptyMessage(1384);
			break;

		case 10:
			tintParam.curValue = value;
			tintParam.updateCurPos();
			uiHandler.sendEmptyMessage(1385);
			break;
		default:
			break;
		}
	}
	

    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v =   inflater.inflate(R.layout.panel_wb, container, false);
		
		
		autoWbButton = v.findViewById(R.id.auto_wb);
        defaultWbButton = v.findViewById(R.id.default_wb);
        tempSeekbar = v.findViewById(R.id.sb_wbtemp);
        tintSeekbar = v.findViewById(R.id.sb_wbtint);
        
        // Views are found before onPanelInit and the touch listeners, which both use them.
        createItem();
        onPanelInit();
        initHandler();
        
        setupTouchListeners();
        
        // Attached here as well as in onPanelAttach.
        attachItem();
      
        return v;
	}

	
}
