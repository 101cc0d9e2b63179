/*
 * Draws and edits annotation shapes as an overlay view above an image. Shapes live in an ordered
 * list that is drawn in order under a zoom matrix. Touches are mapped back through the inverse
 * matrix into content coordinates, hit-tested from the top of the list down, and dragged with
 * moveBy. Edits go through a static CommandHistory that every instance shares, so undo and redo
 * replay them. While a focus shape is set it takes all touch dispatch, and a temporary shape gets
 * first hit priority; image size and calibration supply the scale, bounds and unit handed to each
 * shape.
 */
package com.melmelor.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melmelor.MainActivity;
import com.melmelor.file.ExifAnnotationIo.ImageScale;
import com.melmelor.graphic.command.AddShapeCommand;
import com.melmelor.graphic.command.ClearShapesCommand;
import com.melmelor.graphic.command.ColorCommand;
import com.melmelor.graphic.command.CommandHistory;
import com.melmelor.graphic.command.RemoveShapeCommand;
import com.melmelor.graphic.command.ThicknessCommand;
import com.melmelor.graphic.command.ToggleCommand;
import com.melmelor.graphic.command.VertexMoveCommand;
import com.melmelor.shape.AngleMeasure;
import com.melmelor.shape.ArrowShape;
import com.melmelor.shape.CircleMeasure;
import com.melmelor.shape.DoubleLineShape;
import com.melmelor.shape.LineMeasure;
import com.melmelor.shape.LineShape;
import com.melmelor.shape.PointMarker;
import com.melmelor.shape.PolygonShape;
import com.melmelor.shape.RectangleShape;
import com.melmelor.shape.ScaleBarShape;
import com.melmelor.shape.Shape;
import com.melmelor.shape.ShapeFactory;
import com.melmelor.shape.TextShape;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;
import com.melmelor.toupview.popWindow.CalibrationEntry;

import java.util.ArrayList;
import java.util.List;

public class GraphicLayer extends View {
	/**
	 * Static, so the undo/redo history and its listener are shared by every GraphicLayer instance.
	 */
	public static CommandHistory commands = new CommandHistory();
	public static String[] unitNames = {"pixels", "nm", "µm", "mm", "cm", "m", "inch"}; 

	/**
	 * Drawing order is list order, so the last element is on top; hit testing walks it backwards
	 * for the same reason.
	 */
	private List<Shape> graphics = new ArrayList<Shape>();
	/**
	 * Snapshot of copies taken by backupGraphics and setGraphicList; reloadGraphics copies it
	 * again so the snapshot itself is never handed out for editing.
	 */
	private final List<Shape> graphicsBackup = new ArrayList<Shape>();
	private Shape selected = null;
	private Shape tempGraphic = null;
	private Shape focusGraphic = null;
	private VertexMoveCommand moveCommand = null;
	
	private final ShapeFactory factory;
	
	private float boundLeft = 0, boundRight = 0, boundTop = 0, boundBottom = 0;
	/**
	 * Image pixels per screen pixel, or that value times the unit factor, set by setImageSize and
	 * passed to new, focus and temp shapes.
	 */
	public volatile float scale = 1.0f;
	public volatile CalibrationStore calibrationStore;
	
	private final Matrix matrix;
	private ImageScale layerInfo = new ImageScale();
    private Handler toolbarHandler = null;
    private GestureDetector gestureDetector;
	private float touchSlop = 0;
	private final PointF downPoint = new PointF(0, 0);
	
	public GraphicLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		factory = new ShapeFactory(context);
		matrix = new Matrix();
		
		// The store must exist before getLayerInfoFromCalibrationData runs, since that reads its
		// current entry.
		SharedPreferences prefs = context.getSharedPreferences("calibration_items", Context.MODE_PRIVATE);
		initGestureDetector();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		calibrationStore = new CalibrationStore(prefs);
		getLayerInfoFromCalibrationData();
	}

	// Fits the image aspect ratio into the screen and computes the content bounds
	private void updateBounds(int width, int height) {
		// Returns early without touching the bounds if any size is zero, which also avoids
		// dividing by zero below.
		if (height == 0 || width == 0  
				|| MainActivity.screenMaxPx == 0 || MainActivity.screenMinPx == 0)
			return;

		float scaleX = 1.0f;
		float scaleY = 1.0f;

		float imageRatio = (float) width / (float) height;
		float viewRatio = (float) MainActivity.screenMaxPx/ (float) MainActivity.screenMinPx;
        // Letterboxes the image inside the screen. For example, with a 1920x1080 screen (ratio
        // 1.777) and a 4000x3000 image (ratio 1.333), scaleX becomes 0.75, giving bounds left 240,
        // right 1680, top 0 and bottom 1080, centred horizontally.
        if (imageRatio > viewRatio) {
        	scaleY = scaleY * viewRatio / imageRatio;
        } else if (imageRatio < viewRatio) {
        	scaleX = scaleX * imageRatio / viewRatio;
        }
        
        boundLeft = (-scaleX + 1) / 2 * MainActivity.screenMaxPx;
        boundRight = (1 + scaleX) / 2 * MainActivity.screenMaxPx;
        boundTop = (-scaleY + 1) / 2 * MainActivity.screenMinPx;
        boundBottom = (1 + scaleY) / 2 * MainActivity.screenMinPx;
	}
	
	/**
	 * A PointMarker gets the tap forwarded and a PolygonShape only a redraw; any other shape type
	 * is ignored.
	 */
	private void handleSelectedTap(float x, float y) {
		if (selected instanceof PointMarker) {
			((PointMarker) selected).handleTap(x, y);
		} else if (!(selected instanceof PolygonShape)) {
			return;
		}
		
		postInvalidate();
	}
	
	private void initGestureDetector() {
		gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
            public boolean onDoubleTap(MotionEvent event) {
            	// getGraphicType only returns TYPE_TEXT when selected is non-null, selected and a
            	// TextShape, so the cast below cannot see null or another type.
            	if (getGraphicType() != GraphicType.TYPE_TEXT)
            		return false;
            	
            	float[] pText = new float[2];
        		pText[0] = event.getX();
        		pText[1] = event.getY();
        		mapToContent(pText);
        		if (selected.hitTest(pText[0], pText[1])) {
        			((TextShape) selected).showEditDialog(getContext());
        			// Turning the event into a cancel and returning true makes onTouchEvent return
        			// early, so the double tap does not also start a drag.
        			event.setAction(MotionEvent.ACTION_CANCEL);
        			return true;
        		}
        		
        		return false;
            }
		});
	}
	
	public void zoomAt(float scale, PointF focusPoint) {
		// Only scale and translation are overwritten; skew and perspective keep their current
		// values.
		float[] values = new float[9];
		matrix.getValues(values);
		values[Matrix.MSCALE_X] = scale;
		values[Matrix.MSCALE_Y] = scale;
		// With focusPoint (0,0) and scale 2, the translation is -width/2 and -height/2, so the
		// view centre stays put. Note that the y term uses the negated focus y.
		values[Matrix.MTRANS_X] = (getWidth() / 2f) * (focusPoint.x + 1f - scale);
		values[Matrix.MTRANS_Y] = (getHeight() / 2f) * (1f - scale - focusPoint.y);
		matrix.setValues(values);

		postInvalidate();
	}
	
	public void reloadGraphics() {
		graphics.clear();
		selected = null;
		for (Shape g : graphicsBackup) {
			graphics.add(g.copy());
		}
		
		for (Shape g : graphics) {
			// The factory's scaleBarShape ends up pointing at the last scale bar in the list.
			if (g instanceof ScaleBarShape && factory != null)
				factory.scaleBarShape = (ScaleBarShape) g;
			
			g.setSelected(false);
			g.setBounds(boundLeft, boundRight, boundTop, boundBottom);
		}
		
		postInvalidate();
	}
	
	public void clearSelection() {
		if (selected != null) {
			selected.setSelected(false);
			selected = null;
		}
	}
	
	public void setImageSize(int width, int height, int unit) {
		// Ratio of image size to screen size on each axis. For a 4000x3000 image on a 1920x1080
		// screen these are 2.083 and 2.777.
		float scaleX = width / (float) MainActivity.screenMaxPx;
		float scaleY = height / (float) MainActivity.screenMinPx;
		
		if (unit == 0) {
			// Takes the larger ratio, matching updateBounds, which fits the image by its tighter
			// axis. In the example this gives 2.777.
			scale = Math.max(scaleX, scaleY);
		} else {
			scaleX = unit / (float) width;
			// With a non-zero unit the same larger ratio is multiplied by unit/width.
			scale = scaleX * Math.max(width / (float) MainActivity.screenMaxPx, height / (float) MainActivity.screenMinPx);
		}

		updateBounds(width, height);
		
		if (focusGraphic != null) {
			focusGraphic.setScale(scale);
			postInvalidate();
		}
	}
	
	public void backupGraphics() {
		graphicsBackup.clear();
		for (Shape g : graphics) {
			graphicsBackup.add(g.copy());
		}
	}
	
	public void refreshUnits() {
		for (Shape g : graphics) {
			g.scale = layerInfo.getScale();
			g.unitIndex = layerInfo.getUnitType();
			g.updateLabel();
		}
		
		postInvalidate();
	}
	
	public void saveCalibration() {
		calibrationStore.save();
	}
	
	public LineColor getSelectedColor() {
		if (selected != null) {
			return selected.getLineColor();
		}
		
		return LineColor.COLOR_LINE1;
	}
	
	public LineThickness getSelectedThickness() {
		if (selected != null) {
			return selected.getThickness();
		}
		
		return LineThickness.THICKNESS_M;
	}
	
	public boolean isSelectedInfoShown() {
		// True while the selected shape shows its info label (the property panel's info toggle).
		return selected != null && selected.isMovable();
	}
	
	public void undo() {
		commands.undo();
		postInvalidate();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Without a focus shape, dispatch runs normally and reaches onTouchEvent. With one, all
		// touches are handled here and children and onTouchEvent never see them.
		if (focusGraphic == null)
			return super.dispatchTouchEvent(event);
		
		boolean ret = false;
		float[] p = new float[2];
		p[0] = event.getX();
		p[1] = event.getY();
		mapToContent(p);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A DOWN that misses the focus shape leaves ret false, so the rest of that gesture is
			// not delivered here.
			if (!focusGraphic.hitTest(p[0], p[1]))
				break;
			
			focusGraphic.setModified(true);
			ret = true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (!focusGraphic.isModified())
				break;

			focusGraphic.moveBy(p[0], p[1]);
			postInvalidate();
			ret = true;
			break;
			
		case MotionEvent.ACTION_UP:
			if (!focusGraphic.isModified())
				break;
			
			focusGraphic.onChanged();
			ret = true;
			break;
		}
		
		return ret;
	}
	
	public void redo() {
		commands.redo();
		postInvalidate();
	}
	
	@SuppressLint("HandlerLeak")
	public boolean addGraphic(GraphicType type) {
		// New shapes cannot be added while a focus shape owns touch input.
		if (focusGraphic != null)
			return false;
		
		if (selected != null) {
			selected.setSelected(false);
			selected = null;
		}

		Shape shape = factory.createShape(type, scale);
		if (shape == null)
			return false;

		shape.setBounds(boundLeft, boundRight, boundTop, boundBottom);
		selected = shape;
		if (selected instanceof TextShape) {
			((TextShape) selected).setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					postInvalidate();
				}
			});
		}
		
		// Only one scale bar, compared with equals, is added. When an equal one is already in the
		// list, the new shape is marked selected but not added, and false is returned.
		if (selected instanceof ScaleBarShape) {
			for (Shape item : graphics) {
				if (item.equals(selected)) {
					selected.setSelected(true);
					postInvalidate();
					return false;
				}
			}
		}
		
		selected.unitIndex = layerInfo.getUnitType();
		selected.scale = layerInfo.getScale();
		
		// Adding goes through the command so undo can remove it; the command receives the current
		// list object.
		commands.execute(new AddShapeCommand(selected, graphics));
		postInvalidate();
		return true;
	}
	
	public float getBoundBottom() {
		return boundBottom;
	}

	public float getBoundLeft() {
		return boundLeft;
	}

	public float getBoundRight() {
		return boundRight;
	}

	public float getBoundTop() {
		return boundTop;
	}

	public List<Shape> getGraphicList() {
		return graphics;
	}
	
	public void getLayerInfoFromCalibrationData() {
		CalibrationEntry entry = calibrationStore.currentItem();
		layerInfo.setScale(entry.scale);
		layerInfo.setUnitType(entry.unit);
	}
	
	public float[] getMatrixValues() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	public double getScale() {
		return layerInfo.getScale();
	}
	
	public int getUnit() {
		return layerInfo.getUnitType();
	}

	public void setFocusGraphic(Shape item) {
		if (selected != null) {
			selected.setSelected(false);
			selected = null;
		}
		
		focusGraphic = item;
		// The focus shape receives the current image scale each time it is set.
		focusGraphic.setScale(scale);
		postInvalidate();
	}
	
	public void selectTempGraphic(Shape graphic) {
		tempGraphic = graphic;
		if (selected != null) {
			selected.setSelected(false);
		}
		
		selected = tempGraphic;
		// tempGraphic is not added to graphics; it is drawn separately in onDraw and cleared with
		// clearTempGraphic.
		graphic.setScale(scale);
		selected.setSelected(true);
		postInvalidate();
	}

	public Shape createGraphic(GraphicType type, Handler handler) {
		Shape shape = null;
		// Only rectangle and calibration types are built here. Other types return null, which
		// createLabel would not handle since it casts and dereferences the result.
		switch (type) {
		case TYPE_RECTANGLE:
		case TYPE_CALIBRATION:
			shape = factory.createShape(type, scale);
			shape.setBounds(boundLeft, boundRight, boundTop, boundBottom);
			break;
			
		default:
			break;
		}
		
		if (shape != null) {
			shape.unitIndex = layerInfo.getUnitType();
			shape.scale = layerInfo.getScale();
		}
		
		return shape;
	}
	
	public RectangleShape createLabel(String label, LineColor color) {
		RectangleShape shape = (RectangleShape) createGraphic(GraphicType.TYPE_RECTANGLE, null);
		shape.setLineColor(color);
		shape.setText(label);
		return shape;
	}

	public void clearAll() {
		selected = null;
		// Clearing goes through the command history, so it can be undone.
		commands.execute(new ClearShapesCommand(null, graphics));
		postInvalidate();
	}

	public void deleteSelected() {
		if (selected != null) {
			commands.execute(new RemoveShapeCommand(selected, graphics));
			selected = null;
			postInvalidate();
		}
	}

	public void flip(int vertical) {
		float[] m = new float[9];
		Matrix flipMatrix = new Matrix();
		
		// A value of 1 mirrors y about the vertical centre of the bounds: with top 0 and bottom
		// 1080, y=100 becomes 980. A value of 0 mirrors x the same way about left+right. Any other
		// value does nothing.
		switch(vertical) {
		case 1:
			m[Matrix.MSCALE_X] = 1;
			m[Matrix.MSKEW_X] = 0;
			m[Matrix.MTRANS_X] = 0;
			m[Matrix.MSKEW_Y] = 0;
			m[Matrix.MSCALE_Y] = -1;
			m[Matrix.MTRANS_Y] = boundTop + boundBottom;
			m[Matrix.MPERSP_0] = 0;
			m[Matrix.MPERSP_1] = 0;
			m[Matrix.MPERSP_2] = 1;
			flipMatrix.setValues(m);
			break;
			
		case 0:
			m[Matrix.MSCALE_X] = -1;
			m[Matrix.MSKEW_X] = 0;
			m[Matrix.MTRANS_X] = boundLeft + boundRight;
			m[Matrix.MSKEW_Y] = 0;
			m[Matrix.MSCALE_Y] = 1;
			m[Matrix.MTRANS_Y] = 0;
			m[Matrix.MPERSP_0] = 0;
			m[Matrix.MPERSP_1] = 0;
			m[Matrix.MPERSP_2] = 1;
			flipMatrix.setValues(m);
			break;
			
		default:
			return;
		}
		
		for (Shape g : graphics)
			g.transform(flipMatrix);
		
		postInvalidate();
	}

	public GraphicType getGraphicType() {
		if (focusGraphic != null)
			return GraphicType.TYPE_FOUCSGRAPHIC;
		
		// A selected reference whose shape reports not selected counts as no selection.
		if (selected == null || selected.isSelected() == false)
			return GraphicType.TYPE_NONE;
		
		// The first matching instanceof wins, so a shape that is an instance of several listed
		// classes gets the earlier type.
		if (selected instanceof LineShape) {
			return GraphicType.TYPE_LINE;
		} else if (selected instanceof DoubleLineShape) {
			return GraphicType.TYPE_DOUBLELINE;
		} else if (selected instanceof ArrowShape) {
			return GraphicType.TYPE_ARROWLINE;
		} else if (selected instanceof RectangleShape) {
			return GraphicType.TYPE_RECTANGLE;
		} else if (selected instanceof CircleMeasure) {
			return GraphicType.TYPE_CIRCLE;
		} else if (selected instanceof TextShape) {
			return GraphicType.TYPE_TEXT;
		} else if (selected instanceof ScaleBarShape) {
			return GraphicType.TYPE_SCALEBAR;
		} else if (selected instanceof LineMeasure) {
			return GraphicType.TYPE_CALIBRATION;
		} else if (selected instanceof PointMarker) {
			return GraphicType.TYPE_DOT;
		} else if (selected instanceof AngleMeasure) {
			return GraphicType.TYPE_CORNER;
		} else if (selected instanceof PolygonShape) {
			return GraphicType.TYPE_POLYGON;
		}
		
		return GraphicType.TYPE_NONE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		// Shapes are drawn in content coordinates, and the view matrix supplies zoom and pan.
		canvas.setMatrix(matrix);
		
		for (int i = 0; i < graphics.size(); i++) {
			Shape g = graphics.get(i);
			g.draw(canvas);
		}
		
		// Focus and temp shapes are drawn after the list, so they appear above every listed shape.
		if (focusGraphic != null)
			focusGraphic.draw(canvas);
		
		if (tempGraphic != null)
			tempGraphic.draw(canvas);
		
		canvas.restore();
		
		// Message 0 is sent after every draw, so the toolbar can refresh its state.
		if (toolbarHandler != null)
			toolbarHandler.sendEmptyMessage(0);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float[] p = new float[2];
		boolean ret = false;
		p[0] = event.getX();
		p[1] = event.getY();
		mapToContent(p);
		
		// Touches are mapped into content coordinates first and rejected outside the image bounds;
		// an UP there still ends a drag.
		if (event.getAction() != MotionEvent.ACTION_UP && (p[0] < boundLeft || p[0] > boundRight
				|| p[1] < boundTop || p[1] > boundBottom)) {
			return false;
		}
		
		// Touches are also dropped while the view is not clickable.
		if (!isClickable())
			return false;
		
		boolean gestureRet = gestureDetector.onTouchEvent(event);
		if (gestureRet)
			return gestureRet;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downPoint.set(event.getX(), event.getY());

			// A temp shape under the finger takes priority over listed shapes; the gesture then
			// continues to the redraw and returns true.
			if (tempGraphic != null && tempGraphic.hitTest(p[0], p[1])) {
				if (selected != tempGraphic) {
					if (selected != null) {
						selected.setSelected(false);
					}
					
					selected = tempGraphic;
					selected.setSelected(true);
				}
			} else {
				// Scans from the top of the list. Hitting the current selection or its control
				// keeps it selected and forwards the tap; hitting another shape selects it.
				for (int i = graphics.size() - 1; i >= 0; i--) {
					if (graphics.get(i) == selected) {
						selected.setSelected(true);
						boolean hit = selected.isControlHit(p[0], p[1]);
						selected.setLabelHit(hit);
						if (selected.hitTest(p[0], p[1]) || hit) {
							handleSelectedTap(p[0], p[1]);
							return true;
						}
					} else if (graphics.get(i).hitTest(p[0], p[1])) {
						if (selected != null)
							selected.setSelected(false);
						
						graphics.get(i).setSelected(true);
						selected = graphics.get(i);
						selected.setLabelHit(selected.isControlHit(p[0], p[1]));
						// Moves the newly selected shape to the end of the list so it draws on
						// top.
						graphics.remove(i);
						graphics.add(selected);
						postInvalidate();
						return true;
					}
				}
				// A DOWN that hits nothing returns false and leaves any previous selection in
				// place; the rest of the gesture is then not delivered.
				return ret;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Movement within touch slop of the down point, measured in raw view pixels, is
			// ignored, so a tap does not nudge a shape.
			if (Math.abs(event.getX() - downPoint.x) < touchSlop
					&& Math.abs(event.getY() - downPoint.y) < touchSlop)
				return ret;
			
			if (selected == null)
				return ret;
			
			// The vertex command is built before the first moveBy of an unmodified shape. Temp
			// shapes and calibration shapes never get one, so their drags are not recorded for
			// undo.
			if (selected != tempGraphic && !selected.isModified()
					&& selected.getType() != GraphicType.TYPE_CALIBRATION) {
				moveCommand = new VertexMoveCommand(selected);
			}
			
			selected.setModified(true);
			selected.moveBy(p[0], p[1]);
			selected.onSelectedChanged(false);
			break;
			
		case MotionEvent.ACTION_UP:
			// The pending move is completed with the post-drag state and entered into history when
			// the finger lifts.
			if (moveCommand != null) {
				moveCommand.captureNewState();
				commands.execute(moveCommand);
				moveCommand = null;
			}
			
			if (selected == null)
				return ret;
			
			selected.onChanged();
			break;

		default:
			return ret;
		}

		postInvalidate();
		return true;
	}

	public void deselect() {
		if (selected != null) {
			selected.setSelected(false);
			selected = null;
			postInvalidate();
		}
	}

	public float[] mapToContent(float[] p) {
		// Works on the inverse of the view matrix and writes into p in place, returning the same
		// array. If the matrix cannot be inverted, Matrix.invert leaves the inverse as identity.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		inverse.mapPoints(p);
		return p;
	}
	
	public void toggleSelectedInfo() {
		if (selected == null)
			return;
		
		commands.execute(new ToggleCommand(selected));
		postInvalidate();
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
	}
	
	public void setGraphicList(List<Shape> graphics) {
		this.graphics = graphics;
		// Same per-shape reset as reloadGraphics, then a fresh backup snapshot and a unit refresh.
		for (Shape g : graphics) {
			if (g instanceof ScaleBarShape && factory != null)
				factory.scaleBarShape = (ScaleBarShape) g;
			
			g.setSelected(false);
			g.setBounds(boundLeft, boundRight, boundTop, boundBottom);
		}
		
		graphicsBackup.clear();
		for (Shape g : this.graphics) {
			graphicsBackup.add(g.copy());
		}
		
		refreshUnits();
		postInvalidate();
	}
	
	public void setLayerInfo(ImageScale info) {
		// The shapes take their scale and unit index from the new info immediately.
		layerInfo = info;
		refreshUnits();
	}

	public void setOnCommandCallBack(CommandHistory.Listener listener) {
		commands.setListener(listener);
	}

	public void setToolbarHandler(Handler toolbarHandler) {
		this.toolbarHandler = toolbarHandler;
	}

	public void setSelectedColor(LineColor color) {
		if (selected != null) {
			commands.execute(new ColorCommand(selected, color));
			postInvalidate();
		}
	}

	public void setSelectedThickness(LineThickness thickness) {
		if (selected != null) {
			commands.execute(new ThicknessCommand(selected, thickness));
			postInvalidate();
		}
	}
	
	public void refreshAll() {
		// Labels are reloaded in the factory before each shape rebuilds its label text.
		factory.loadLabels();
		for (Shape g : graphics) {
			g.updateLabel();
		}
		
		postInvalidate();
	}
	
	public void clearFocusGraphic() {
		focusGraphic = null;
		postInvalidate();
	}
	
	public void clearTempGraphic() {
		// The selection is cleared only when it points at the temp shape, so a listed selection
		// survives.
		if (selected != null && selected == tempGraphic) {
			selected.setSelected(false);
			selected = null;
		}
		tempGraphic = null;
		postInvalidate();
	}

	public void resetMatrix() {
		// Resets zoom and pan only; skew and perspective values are kept.
		float[] values = getMatrixValues();
		values[Matrix.MSCALE_X] = 1.0f;
		values[Matrix.MSCALE_Y] = 1.0f;
		values[Matrix.MTRANS_X] = 0;
		values[Matrix.MTRANS_Y] = 0;
		matrix.setValues(values);
		postInvalidate();
	}
}
