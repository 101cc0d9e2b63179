/*
 * Keeps a rectangle drawn on the graphic layer in step with a camera region of interest.
 * createItem puts a labelled rectangle on the layer. Whenever the user reshapes it, its handles go
 * into points and applyRoi runs. applyRoi turns the first two handle centers into a rectangle
 * relative to the layer bounds, applies the flip settings and the layer scale, and passes the
 * result to setROI. pointsToJson and loadPoints save and restore the handle positions.
 */
package com.melmelor.toupview.popWindow;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bms.bmspix.R;
import com.melmelor.shape.RectangleShape;
import com.melmelor.shape.Shape;
import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.LineColor;
import com.melmelor.util.MiscUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseExposurePanelFragment extends BasePanelFragment {
	protected Vector<PointHandle> points;
	GraphicLayer layer;
	RectangleShape item;
	// ROI type passed to setROI: 16 = auto exposure, 17 = white balance
	int measureType = 17;
	BaseExposurePanelFragment(GraphicLayer layer){
		this.layer=layer;
	}
	protected void attachItem(){
		if(layer!=null&&item!=null)
			layer.selectTempGraphic(item);
	}

	/**
	 * Mirrors the rectangle about the center of the layer bounds. 1 flips vertically: y becomes
	 * top+bottom-y, so with top 0 and bottom 100 a y of 30 becomes 70. 0 does the same on x, and
	 * any other value changes nothing.
	 */
	public void flip(int i) {
		if(layer==null)
			return;
		Matrix matrix = new Matrix();
		switch (i) {
		case 1:
			matrix.setValues(new float[]{1, 0, 0, 0, -1, layer.getBoundTop()+layer.getBoundBottom(), 0, 0, 1});			
			break;
		case 0:
			float[] values = {-1, 0, layer.getBoundLeft()+layer.getBoundRight(), 0, 1, 0, 0, 0, 1};
			matrix.setValues(values);
			break;
		default:
			return;
		}
		if(item!=null)
			item.transform(matrix);
	}


	/**
	 * Each handle center becomes one Base64 string in a JSON array; no points gives an empty
	 * string, which loadPoints skips.
	 */
	public String pointsToJson() {
		if (points == null)
			return "";
		JSONArray jsonArray = new JSONArray();
		for (PointHandle phandle : points) {
			jsonArray.put(MiscUtil.parcelToBase64(phandle.getCenter()));
		}
		return jsonArray.toString();
	}

	protected void createItem() {
		if (layer != null) {
			switch (measureType) {
			case 17:
				item = layer
					.createLabel(getContext().getString(R.string.str_lbl_wb)
							, LineColor.COLOR_LINE3);
				break;
			case 16:
				item = layer
					.createLabel(getContext().getString(R.string.str_lbl_aexp)
							, LineColor.COLOR_LINE4);
				break;
			}
			item.setMovable(false);
			// Each reshape replaces points with the rectangle's handles and sends the region
			// again.
			item.setListener(new Shape.ShapeListener() {
				@Override
				public void onShapeChanged(Shape s) {
					points = s.getHandles();
					applyRoi();
				}
			});
			// Puts points loaded before the rectangle existed onto it.
			if(points!=null)
				item.setHandles(points, false);
		}
	}

	protected void refreshLayer() {
		if(layer!=null)
			layer.clearTempGraphic();
	}

	public void loadPoints(String json){
		if(json==null||"".equals(json))
			return;
		try {
			JSONArray jsonArray = new JSONArray(json);
			points =new Vector<>();
			PointF pointF;
			for(int i=0;i<jsonArray.length();i++){
				pointF = MiscUtil.base64ToParcelable(jsonArray.getString(i), PointF.CREATOR);
				points.add(new PointHandle(pointF));
			}
			if(item!=null)
				item.setHandles(points, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void applyRoi(){
		if(points==null)
			return;
		// Needs at least two handles and uses only the first two, as opposite corners; min and max
		// give the same rectangle whichever corner is where.
		PointF pointF1=points.get(0).getCenter();
		PointF pointF2=points.get(1).getCenter();
		float left=Math.min(pointF1.x,pointF2.x)-layer.getBoundLeft();
		float top=Math.min(pointF1.y,pointF2.y)-layer.getBoundTop();
		float right=Math.max(pointF1.x,pointF2.x)-layer.getBoundLeft();
		float bottom=Math.max(pointF1.y,pointF2.y)-layer.getBoundTop();

		Matrix matrix=new Matrix();
		float[] values={1, 0, 0, 0, 1, 0, 0, 0, 1};
		// Flips mirror inside the layer-relative frame, x becoming width-x. Take bounds left 10,
		// right 110 and handles at x 20 and 50. The region is 10..40, mirrored to 90..60, and
		// mapRect puts it back in order as 60..90. A layer scale of 2 then gives 120..180.
		if(hFlipParam.curValue==1){
			values[0]=-1;
			values[2]=layer.getBoundRight()-layer.getBoundLeft();
		}
		if(vFlipParam.curValue==1){
			values[4]=-1;
			values[5]=layer.getBoundBottom()-layer.getBoundTop();
		}
		matrix.setValues(values);
		matrix.postScale(layer.scale, layer.scale);
		RectF rectF=new RectF(left,top,right,bottom);
		matrix.mapRect(rectF);

		tpLib.setROI(measureType,(int)rectF.left,(int)rectF.top,(int)rectF.right,(int)rectF.bottom);
	}
}
