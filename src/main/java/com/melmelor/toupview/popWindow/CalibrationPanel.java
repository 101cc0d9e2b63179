/*
 * Adds a named calibration. The user measures a known length on the layer with a calibration line,
 * then types its real length and picks a unit. The panel stores pixels per unit in the layer's
 * calibration store. onCreateView inflates the layout, bindViews creates and focuses the line and
 * binds the widgets, and setListeners wires the two buttons, both of which report back through
 * DoneListener. Showing the panel again clears both fields and refocuses the same line; hiding it
 * drops that focus and closes the keyboard.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.shape.LineMeasure;
import com.melmelor.toolbar.CalibrationStore;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

public class CalibrationPanel extends Fragment {
	private GraphicLayer layer;
	private LineMeasure calibration;
	private View rootView;
	private EditText nameEdit;
	private EditText lengthEdit;
	private TextView magnificationText;
	private TextView actualLengthText;
	private TextView unitText;
	private Button addButton;
	private Button cancelButton;
	private NumberPicker unitPicker;
	private DoneListener listener;
	private CalibrationStore calibrationData;
	private String calibrationName;
	private final String[]unitNames= new String[]{"nm","um","mm","cm","m","inch"};

	private void bindViews() {
		// A panel the system recreated (no-argument constructor) has no layer: take the viewer's.
		if (layer == null)
			layer = getActivity().findViewById(R.id.videographicview);
		// Each inflation creates a new calibration line, and Accept computes the entry from that
		// line's length.
		calibration = (LineMeasure)layer.createGraphic(GraphicType.TYPE_CALIBRATION,null);
		layer.setFocusGraphic(calibration);
		nameEdit =  rootView.findViewById(R.id.name_calibration);
		lengthEdit =  rootView.findViewById(R.id.length_calibration);
		magnificationText = rootView.findViewById(R.id.text_magnification);
		actualLengthText =  rootView.findViewById(R.id.text_actual_length);
		unitText =  rootView.findViewById(R.id.text_unit);
		addButton =  rootView.findViewById(R.id.add_calibration);
		cancelButton =  rootView.findViewById(R.id.cancel_calibration);
		unitPicker =  rootView.findViewById(R.id.npv_unitpicker);

		// 设置单位选择器
		unitPicker.setDisplayedValues(unitNames);
		unitPicker.setMinValue(0);
		unitPicker.setMaxValue(unitNames.length - 1);
		// Keeps the picker's text from being edited, so a unit is chosen only by scrolling.
		unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		calibrationData = layer.calibrationStore;
	}

	private void onCancel(View view) {
		if (listener != null)
			listener.onDone();
	}

	private void onAccept(View view) {
		double length = calibration.getLength();
		
		calibrationName = nameEdit.getText().toString();
		// The name is checked before the length, so an empty name stops the entry even when the
		// length is valid.
		if (calibrationName.isEmpty()) {
			MainActivity.showAlertDialog((MainActivity) getContext(), R.string.str_calib_warning2, null);
			return;
		}
		// Picker index 0 ("nm") is stored as unit 1, because ColorPanel treats unit 0 as an entry
		// with no rate to show.
		int unit = 1 + (unitPicker.getValue());
		float actualLength ;
		String lengthText = lengthEdit.getText().toString();
		try{
			actualLength  = Float.parseFloat(lengthText);
			if (actualLength <= 0)
				throw new NumberFormatException(lengthText);
		}catch(Exception e){
			// Empty, non-numeric, zero or negative length shows the same warning as an empty name.
			MainActivity.showAlertDialog((MainActivity) getContext(), R.string.str_calib_warning2, null);
			return;
		}
		float magnification = (float) (length / actualLength);
		// 创建校准
		CalibrationEntry entry = new CalibrationEntry(calibrationName,
				unit, magnification);
		// A name already in the store, compared case-sensitively, brings up a different warning,
		// and nothing is saved.
		for(CalibrationEntry existing:calibrationData.items){
			if(existing.name.equals(calibrationName)){
				MainActivity.showAlertDialog((MainActivity) getContext(), R.string.str_calib_warning1, null);
				return;
			}
		}
		// The layer reloads its calibration state and units and saves the store before the panel
		// reports done.
		calibrationData.addItem(entry);
		layer.getLayerInfoFromCalibrationData();
		layer.refreshUnits();

		layer.saveCalibration();

		if (listener != null)
			listener.onDone();
	}

	public static CalibrationPanel newInstance(GraphicLayer layer) {
		CalibrationPanel fragment = new CalibrationPanel();
		// The layer is held only in this field, so a system-recreated panel has none until
		// bindViews looks it up.
		fragment.layer = layer;
		return fragment;
	}

	private void setListeners() {
		cancelButton.setOnClickListener((View view)->{
			onCancel(view);
		});

		addButton.setOnClickListener((View view)->{
			onAccept(view);
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Focus is cleared only if a line was created, and the keyboard is closed for either
			// text field.
			if (calibration != null)
				layer.clearFocusGraphic();
			InputMethodManager in = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
			in.hideSoftInputFromWindow(lengthEdit.getWindowToken(), 0);
		}
		if (!hidden) {
			nameEdit.setText("");
			lengthEdit.setText("");
			layer.setFocusGraphic(calibration);
		}

	}

	public void setListener(DoneListener l) {
		listener = l;
	}

	public interface DoneListener {
		void onDone();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the labels again from resources so a language change shows without inflating the
		// layout again.
		magnificationText.setText(R.string.str_calib_magnification);
		actualLengthText.setText(R.string.str_calib_actlength);
		unitText.setText(R.string.str_calib_unit);
		addButton.setText(R.string.str_calib_accept);
		cancelButton.setText(R.string.str_btn_cancel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.panel_addcalibration, container,
				false);
		// Views must be bound before setListeners uses the buttons.
		bindViews();
		setListeners();
		return rootView;
	}

}
