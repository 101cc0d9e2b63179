/*
 * Lists the calibration entries in the layer's store, marks the active one, and lets the user
 * pick, delete or request a new entry. setup must supply the listener and the layer before the
 * view is created. Without a layer, setupAdapter builds no adapter and the list stays empty.
 * Picking an entry sets the store's index, deleting goes through removeCalibration, and both make
 * the layer reload its calibration state and units. Adding is handed to the listener through
 * onAddRequested. Hiding the panel saves the store, and showing it redraws the rows.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bms.bmspix.R;
import com.melmelor.toolbar.CalibrationStore;
import com.melmelor.toolbar.GraphicLayer;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ColorPanel extends Fragment implements CalibrationList.OnSwipeListener {
	private GraphicLayer layer;
	private CalibrationList calibrationList = null;
	private CalibrationAdapter adapter;
	private ImageButton addButton = null;
	private View rootView = null;
	private Context context;
	private CalibrationListener listener = null;
	private CalibrationStore calibrationData = null;

	public interface CalibrationListener {
		void onDone();

		void onAddRequested();
	}

	class CalibrationAdapter extends BaseAdapter {
		/**
		 * The store's own list, not a copy, so notifyDataSetChanged after a store change shows its
		 * current entries.
		 */
		private final List<CalibrationEntry> items;

		/**
		 * The context and layout arguments go unused; rows are inflated with the fragment's
		 * context.
		 */
		public CalibrationAdapter(Context context, int resourceId,
								  List<CalibrationEntry> objects) {

			items = objects;
		}

		/**
		 * Makes entry i the active calibration, closes the panel through onDone, and redraws the
		 * rows so the check mark moves.
		 */
		private void onItemClick(int i, View v) {
			calibrationData.index = i;
			layer.getLayerInfoFromCalibrationData();
			layer.refreshUnits();
			if (listener != null)
				listener.onDone();
			notifyDataSetChanged();
		}

		private void onDeleteClick(int i, View v) {
			calibrationList.resetSelection();
			ColorPanel.this.removeCalibration(i);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.calibration_items, parent, false);
			TextView nameView = view
					.findViewById(R.id.name_calibration);
			TextView rateView = view
					.findViewById(R.id.rate_calibration);
			ImageView checkView = view
					.findViewById(R.id.check_calibration);
			RelativeLayout clickView = view
					.findViewById(R.id.calibration_view);
			Button deleteView = view
					.findViewById(R.id.delete_calibration);

			CalibrationEntry entry = (CalibrationEntry) getItem(position);
			nameView.setText(entry.name);
			// Two decimals followed by the unit name indexed by entry.unit, so a scale of 4 reads
			// "4.00 px/" plus that name.
			rateView.setText(String.format(Locale.getDefault(),
					"%.2f px/" + GraphicLayer.unitNames[entry.unit], entry.scale));

			// Unit 0 has no rate to show, so the rate text is hidden.
			if (entry.unit == 0)
				rateView.setVisibility(View.GONE);
			else
				rateView.setVisibility(View.VISIBLE);

			checkView.setVisibility(position == calibrationData.index ? View.VISIBLE
					: View.INVISIBLE);

			clickView.setOnClickListener((View v)->{
				onItemClick(position, v);
			});

			deleteView.setOnClickListener((View v)->{
				onDeleteClick(position, v);
			});

			return view;
		}
	}

	private void setupAdapter() {
		if (layer != null) {
			calibrationData = layer.calibrationStore;
			adapter = new CalibrationAdapter(context,
					R.layout.calibration_items, calibrationData.items);

			calibrationList.setAdapter(adapter);
		}
		addButton = rootView.findViewById(R.id.add_calibration);
	}

	private void onAddClick(View v) {
		if (listener != null)
			listener.onAddRequested();
	}

	/**
	 * Removes entry i. The panel closes only when the removed entry was the active one.
	 */
	private void removeCalibration(int i) {
		// Read before removeItem, so the check compares i with the index that was active before
		// the removal.
		int lastIndex = calibrationData.index;
		calibrationData.removeItem(i);
		adapter.notifyDataSetChanged();
		layer.getLayerInfoFromCalibrationData();
		layer.refreshUnits();
		if (lastIndex == i && listener != null)
			listener.onDone();
	}

	private void scaleAddIcon() {

		// Fits a 50dp source square, aspect kept, into an arrow_size square. That square is
		// centered across the popup width and within the button height. Example: width 300, button
		// 60, arrow 20 and density 2 map a 100 by 100 source onto 140,20 to 160,40, a scale of
		// 0.2.
		float popWindow_width = getResources()
				.getDimensionPixelSize(R.dimen.popWindow_width);
		float networkBtn_size = getResources()
				.getDimensionPixelSize(R.dimen.network_btn_size);
		float arrow_size = getResources().getDimensionPixelSize(R.dimen.arrow_size);
		// Fails at once with an exception if the fragment has no context.
		Objects.requireNonNull(getContext()); 
		float srcScale = 50 * getContext()
				.getResources().getDisplayMetrics().density;

		RectF dstRect = new RectF(popWindow_width / 2 - arrow_size / 2,
				networkBtn_size / 2 - arrow_size / 2, popWindow_width / 2
				+ arrow_size / 2, networkBtn_size / 2 + arrow_size / 2);
		RectF srcRect = new RectF(0, 0, srcScale, srcScale);
		Matrix m = addButton.getMatrix();
		Matrix matrix = new Matrix();

		matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
		m.postConcat(matrix);
		addButton.setImageMatrix(matrix);
	}

	private void setupListeners() {
		addButton.setOnClickListener((View view)->{
			onAddClick(view);
		});	
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Showing refreshes the rows through onResume; hiding saves the store.
		if (!hidden) {
			onResume();
		} else if (layer != null) {
			layer.saveCalibration();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {

		// Rebuilds the visible rows so names and the check mark match the store, which
		// CalibrationPanel may have added to.
		calibrationList.invalidateViews();
		super.onResume();

	}

	public void setup(CalibrationListener l, GraphicLayer layer) {
		listener = l;
		this.layer = layer;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for inflating rows in getView.
		context = getContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.panel_calibrationlist, container,
				false);
		calibrationList = rootView.findViewById(R.id.list_calibration);
		calibrationList.setSwipeListener(this);
		// Must be found before scaleAddIcon, which sets its image matrix.
		addButton = rootView.findViewById(R.id.add_calibration);
		scaleAddIcon();
		setupAdapter();
		setupListeners();
		return rootView;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

}
