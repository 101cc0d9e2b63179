/*
 * Drives red, green and blue white balance sliders and auto, one-push and ROI mode buttons for the
 * camera behind tpLib, on top of BaseExposurePanelFragment. A slider drag reaches onValueChanged,
 * which stores the value and posts an empty message to uiHandler. handleMessage then writes that
 * value to tpLib under key 2, 3 or 4, or, for a message flagged NOTIFY, clamps the reported value
 * and moves the slider. Mode changes from the auto and ROI buttons, from onPanelInit and from the
 * mode message go through setMode, which keeps mode, the button states and slider enablement in
 * step. initHandler keeps one handler and points the base handler field at it on every attach.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bms.bmspix.R;
import com.melmelor.toolbar.GraphicLayer;

public class RoiWhiteBalancePanel extends BaseExposurePanelFragment {
	private ImageButton autoWbButton;
	private ImageButton onePushButton;
	private ImageButton roiButton;
	private PanelSeekbar redSeekbar;
	private PanelSeekbar greenSeekbar;
	private PanelSeekbar blueSeekbar;

	/**
	 * Set from the constructor's full flag. In a full layout manual mode hides ROI; otherwise ROI
	 * mode swaps the auto button for one-push.
	 */
	private boolean fullLayout = true;

	/**
	 * -1 is not a valid mode, so the first setMode with 0, 1 or 2 is never skipped as a repeat.
	 */
	private int mode = -1;

	private Handler uiHandler = null;

	private boolean roiEnabled = true;

	public RoiWhiteBalancePanel(GraphicLayer src, boolean full) {
		super(src);
		fullLayout = full;
	}

	public RoiWhiteBalancePanel() {
		super(null);
		fullLayout = false;
		roiEnabled = false;
		// the ROI button is hidden once the view exists, see onCreateView
	}

	/**
	 * This applies mode 0 (manual), 1 (auto) or 2 (ROI) to the buttons and sliders. It returns
	 * without changing anything, including mode, for a repeat of the current mode, an unknown
	 * value, or ROI while the ROI button is not shown (GONE, or INVISIBLE on a panel without ROI).
	 */
	private void setMode(int newMode) {

		if (mode == newMode) {
			return;
		}

		switch (newMode) {
		case 1: // auto white balance
			autoWbButton.setActivated(true);
			if (roiEnabled){
				roiButton.setVisibility(View.VISIBLE);
				roiButton.setActivated(false);
				onePushButton.setVisibility(View.GONE);
				autoWbButton.setVisibility(View.VISIBLE);
			}

			break;
		case 0: // manual white balance
			autoWbButton.setActivated(false);
			if (roiEnabled && fullLayout){
				roiButton.setVisibility(View.GONE);
				roiButton.setActivated(false);
			}

			break;
		case 2: // ROI white balance
			// In a full layout manual mode leaves ROI GONE, so a direct manual to ROI request is
			// refused here.
			if (roiButton.getVisibility() != View.VISIBLE)
				return;
			roiButton.setActivated(true);
			autoWbButton.setActivated(true);
			if (!fullLayout){
				onePushButton.setVisibility(View.VISIBLE);
				autoWbButton.setVisibility(View.GONE);
			}
			attachItem();
			break;
		default:
			return;
		}

		// Sliders are editable only in manual mode and only for parameters marked able; e.g. in
		// mode 1 all three are disabled.
		redSeekbar.setEnabled(newMode == 0 && redParam.able);
		greenSeekbar.setEnabled(newMode == 0 && greenParam.able);
		blueSeekbar.setEnabled(newMode == 0 && blueParam.able);
		// Only ROI skips refreshLayer, after attaching its item.
		if (newMode != 2)
			refreshLayer();

		mode = newMode;

	}

	// Toggles between auto and ROI white balance
	private void onRoiClick(View view) {
		boolean activated = view.isActivated();
		// An activated ROI button means ROI is on, so a click returns to auto (1); otherwise it
		// asks for ROI (2).
		int val = activated ? 1 : 2;

		tpLib.SetValue(17, val);
		setMode(val);

		// Stores mode, not val, so when setMode refuses a change the parameter keeps the mode
		// actually applied.
		wbModeParam.curValue = mode;
	}

	// Toggles between auto and manual white balance
	private void onAutoWbClick(View view) {
		boolean activated = view.isActivated();
		// ROI mode also activates the auto button, so a click there goes to manual (0).
		int val = activated ? 0 : 1;

		tpLib.SetValue(17, val);
		setMode(val);

		wbModeParam.curValue = mode;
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
				case 1407: {
					// Messages sent from onValueChanged carry no data, so while dragging they only
					// push the slider's current value to tpLib.
					if (dragging) {
						tpLib.SetValue(2, redParam.curValue);
					} else if (data.getBoolean("NOTIFY")) {

						// Clamped into range: with min 0 and max 100, a reported 120 becomes 100
						// before the slider moves.
						redParam.curValue = data.getInt("DATA");
						if (redParam.curValue > redParam.max)
							redParam.curValue = redParam.max;
						if (redParam.curValue < redParam.min)
							redParam.curValue = redParam.min;
						redParam.updateCurPos();
						redSeekbar.setValue(redParam.curValue);
					}
				}
					break;

				case 1408: {
					if (dragging) {

						tpLib.SetValue(3, greenParam.curValue);
					} else if (data.getBoolean("NOTIFY")) {
						greenParam.curValue = data.getInt("DATA");
						if (greenParam.curValue > greenParam.max)
							greenParam.curValue = greenParam.max;
						if (greenParam.curValue < greenParam.min)
							greenParam.curValue = greenParam.min;
						greenParam.updateCurPos();
						greenSeekbar.setValue(greenParam.curValue);
					}
				}
					break;
				case 1409: {
					if (dragging) {
						tpLib.SetValue(4, blueParam.curValue);
					} else if (data.getBoolean("NOTIFY")) {
						blueParam.curValue = data.getInt("DATA");
						if (blueParam.curValue > blueParam.max)
							blueParam.curValue = blueParam.max;
						if (blueParam.curValue < blueParam.min)
							blueParam.curValue = blueParam.min;
						blueParam.updateCurPos();
						blueSeekbar.setValue(blueParam.curValue);
					}
				}
					break;
				case 1397: { // white balance mode changed
					if (data.getBoolean("NOTIFY")) {
						setMode(data.getInt("DATA"));
					}
				}
					break;
				}

				// stopDrag follows any message handled while dragging, the mode message included.
				if (dragging) {
					stopDrag();
				}

			}
		};

		handler = uiHandler;
	}

	private void setupClickListeners() {
		roiButton.setOnClickListener(view -> onRoiClick(view));

		autoWbButton.setOnClickListener(view -> onAutoWbClick(view));

		onePushButton.setOnClickListener(view -> {
			// One-push sends value 3 under the mode key without calling setMode or updating
			// wbModeParam.
			tpLib.SetValue(17, 3);
		});
	}

	@Override
	public void onPanelInit() {
		super.onPanelInit();

		// The keys tell the sliders apart in onValueChanged and match the tpLib keys the handler
		// writes.
		redSeekbar.setKey(2);
		greenSeekbar.setKey(3);
		blueSeekbar.setKey(4);
		redSeekbar.setListener(this);
		greenSeekbar.setListener(this);
		blueSeekbar.setListener(this);

		if (isTpLibAlive()) {
			// setMode also sets each slider's enabled state from the mode and the able flags.
			setMode(wbModeParam.curValue);

			if (redParam.able) {
				redSeekbar.setMaxValue(redParam.max);
				redSeekbar.setMinValue(redParam.min);
				redParam.updateCurPos();
				redSeekbar.setValue(redParam.curValue);
			}

			if (greenParam.able) {
				greenSeekbar.setMaxValue(greenParam.max);
				greenSeekbar.setMinValue(greenParam.min);
				greenParam.updateCurPos();
				greenSeekbar.setValue(greenParam.curValue);
			}

			if (blueParam.able) {
				blueSeekbar.setMaxValue(blueParam.max);
				blueSeekbar.setMinValue(blueParam.min);
				blueParam.updateCurPos();
				blueSeekbar.setValue(blueParam.curValue);
			}

		} else {
			redSeekbar.setEnabled(false);
			greenSeekbar.setEnabled(false);
			blueSeekbar.setEnabled(false);

			roiButton.setEnabled(false);
			autoWbButton.setEnabled(false);
		}

	}

	@Override
	protected void onPanelDetach() {
		super.onPanelDetach();
		refreshLayer();
	}

	@Override
	protected void onPanelAttach() {
		super.onPanelAttach();

		// In ROI mode the item is attached again when the panel is shown.
		if (mode == 2)
			attachItem();
		initHandler();
	}

	@Override
	protected void onPanelShown() {

		// Values are read again when the panel is shown so the sliders reflect changes made while
		// it was hidden.
		if (redParam.able) {
			redParam.updateCurPos();
			redSeekbar.setValue(redParam.curValue);
		}

		if (greenParam.able) {
			greenParam.updateCurPos();
			greenSeekbar.setValue(greenParam.curValue);
		}

		if (blueParam.able) {
			blueParam.updateCurPos();
			blueSeekbar.setValue(blueParam.curValue);
		}

	}

	@Override
	public void onValueChanged(int key, int value) {
		super.onValueChanged(key, value);

		// Outside a drag, or before the handler exists, only the base class sees the change.
		if (!dragging || uiHandler == null) {
			return;
		}

		switch (key) {
		case 2:
			redParam.curValue = value;
			redParam.updateCurPos();
			// The tpLib write happens in handleMessage on the handler's looper rather than here.
			uiHandler.sendEmptyMessage(1407);
			break;

		case 3:
			greenParam.curValue = value;
			greenParam.updateCurPos();
			uiHandler.sendEmptyMessage(1408);
			break;

		case 4:
			blueParam.curValue = value;
			blueParam.updateCurPos();
			uiHandler.sendEmptyMessage(1409);
			break;
		default:
			break;
		}

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View v =   inflater.inflate(R.layout.panel_roiwb, container,false);
		 
		 autoWbButton = v.findViewById(R.id.btn_autowb);
		 onePushButton = v.findViewById(R.id.btn_onepush_wb);
		 roiButton = v.findViewById(R.id.btn_roiwb);
		 blueSeekbar = v.findViewById(R.id.sb_wbb);
		 greenSeekbar = v.findViewById(R.id.sb_wbg);
		 redSeekbar = v.findViewById(R.id.sb_wbr);

		 // One-push starts hidden; only ROI mode on a non-full layout shows it.
		 onePushButton.setVisibility(View.GONE);
		 if (!roiEnabled)
			 roiButton.setVisibility(View.INVISIBLE);
		 
	     // Views must be found first: onPanelInit calls setMode, which uses the buttons, and the
	     // click listeners are attached last.
	     createItem();
	     onPanelInit();
		
        initHandler();

	    setupClickListeners();
	        
	     return v;
    }

	
}
