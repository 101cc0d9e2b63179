package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.graphic.command.InsertElementCommand;
import com.melmelor.graphic.command.RemoveElementCommand;
import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.draw.overlay.ToggleHandles;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.BlendMode;
import com.melmelor.toupview.GraphicType;

/**
 * 点标记实现。 Represents any number of anchor dots, providing add/remove controls and movement.
 */
public class PointMarker extends Shape {
	/**
	 * The selector is bound to the first handle only.
	 */
	private ToggleHandles selector = null;

	/**
	 * 单点构造函数。 Convenience constructor for a single marker.
	 *
	 * @param pt0 标记点 Point representing the single marker.
	 * @param density 屏幕密度 Screen density for label drawing.
	 */
	public PointMarker(PointF pt0, float density) {
		super(density);
		this.type = GraphicType.TYPE_DOT;
		controlsEnabled = true;
		PointHandle p = new PointHandle(pt0);
		handles.add(p);
		selector = new ToggleHandles(p);
		controlPoint = new TextLabel(new PointF(pt0.x + 100, pt0.y));
		// The minus control stays hidden while there is only one point, so the last point cannot
		// be removed.
		selector.setMinusVisible(false);
		controlPoint.setMinWidth(150);
		controlPoint.setMinHeight(50);
		controlPoint.setClamp(false);
		updateGeometry();
	}

	/**
	 * 构造多个点标记。 Creates markers at all provided points.
	 *
	 * @param markers 标记点数组 Points to be marked on the image.
	 * @param density 屏幕密度 Screen density for label drawing.
	 */
	public PointMarker(PointF[] markers, float density) {
		super(density);
		this.type = GraphicType.TYPE_DOT;
		controlsEnabled = true;
		// At least one point is needed: markers[0] is read for the label, so an empty array
		// throws.
		for (int i = 0; i < markers.length; i++) {
			PointHandle p = new PointHandle(markers[i]);
			handles.add(p);
			if (i == 0)
				selector = new ToggleHandles(p);
		}
		if (markers.length == 1)
			selector.setMinusVisible(false);
		controlPoint = new TextLabel(new PointF(markers[0].x + 100, markers[0].y));
		controlPoint.setMinWidth(100);
		controlPoint.setMinHeight(50);
		controlPoint.setClamp(false);
		updateGeometry();
	}

	@Override
	/** 更新文本标签为当前点数。 Updates count text. */
	public void updateLabel() {
		int number = handles.size();
		String text = ShapeFactory.dotNumberLabel + " " + String.valueOf(number);
		controlPoint.layoutText(new SpannableString(text));
	}

	@Override
	/** 为所有锚点重算路径、命中区域与标签。 Recomputes path, label, and hit region for all markers. */
	public void updateGeometry() {
		path = new Path();
		for (PointHandle p : this.handles) {
			// Each point adds a 2 px circle, so the hit region is the union of these small discs.
			path.addCircle(p.getCenter().x, p.getCenter().y, 2.0f, Path.Direction.CW);
		}
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		region.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
		updateLabel();
	}

	/**
	 * 处理点击，按 Plus/Minus 状态新增或删除点。 Handles +/- state to add and remove points.
	 *
	 * @param x 点击位置的X /x Touch coordinate X.
	 * @param y 点击位置的Y /y Touch coordinate Y.
	 * @return true 若已处理点击 /true if a marker consumed the tap.
	 */
	public boolean handleTap(float x, float y) {
		// Taps on the label or the selector are left to other handlers and change nothing.
		if (controlPoint.containsPoint(x, y) || selector.isNear(x, y)) {
			return false;
		}
		switch (selector.getState()) {
		case STATE_ADD:
			// A point is added only while selected, and never on top of an existing handle.
			// Appending through a command keeps the insertion undoable. Add mode returns true even
			// when nothing was added.
			if (selected) {
				for (PointHandle h : handles) {
					if (h.isHit(x, y))
						return false;
				}
				PointHandle handle = new PointHandle(new PointF(x, y));
				handle.setColor(color);
				GraphicLayer.commands.execute(new InsertElementCommand(this, handles.size(), handle));
				GraphicLayer.commands.refresh();
			}
			selector.setMinusVisible(handles.size() > 1);
			return true;
		case STATE_SUB:
			if (selected) {
				// The loop starts at 1, so the first point, which carries the selector, can never
				// be removed.
				for (int i = 1; i < handles.size(); i++) {
					PointHandle h = handles.get(i);
					if (h.isHit(x, y)) {
						GraphicLayer.commands.execute(new RemoveElementCommand(this, i, h));
						selector.setMinusVisible(handles.size() > 1);
						return true;
					}
				}
			}
		// When no handle is hit in subtract mode, control falls through to default and returns
		// false.
		default:
			break;
		}
		return false;
	}

	@Override
	/** 复制当前标记点集合以供撤销使用。 Clones current marker collection for undo history. */
	public PointMarker copy() {
		int count = handles.size();
		PointF[] points = new PointF[count];
		for (int i = 0; i < count; i++) {
			points[i] = new PointF();
			points[i].set(handles.get(i).getCenter());
		}
		PointMarker obj = new PointMarker(points, density);
		obj.setMovable(controlsEnabled);
		PointF pt = controlPoint.getPosition();
		obj.setControlPoint(new PointF(pt.x, pt.y));
		obj.color = this.color;
		obj.thickness = this.thickness;
		return obj;
	}

	/**
	 * 返回第一个点，作为近似中心。 Returns point of the first marker which approximates the center.
	 *
	 * @return 第一个标记的中心 /PointF representing the first marker's location or null.
	 */
	@Override
	public PointF getCenter() {
		if (handles.isEmpty())
			return null;
		float x = handles.get(0).getCenter().x;
		float y = handles.get(0).getCenter().y;
		return new PointF(x, y);
	}

	@Override
	/** 命中测试需考虑手柄、标签与点数组。 Hit tests account for handles, plus/minus buttons, and label bounds. */
	public boolean hitTest(float x, float y) {
		if (!selected) {
			// Unselected, a hit is a marker disc or the label.
			if (super.hitTest(x, y) || controlPoint.containsPoint(x, y)) {
				return true;
			}
			return false;
		} else if (selector.selectAt(x, y)) {
			for (PointHandle handle : handles) {
				handle.setSelected(false);
			}
		} else if (selector.getState() == BlendMode.STATE_NORMAL) {
			return super.hitTest(x, y);
		}
		return true;
	}

	@Override
	/** 渲染所有十字标记及所选元素的手柄。 Renders cross markers and optional selection handles. */
	public void drawContent(Canvas canvas) {
		// Set up paint for drawing the cross markers
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);

		for (PointHandle p : handles) {
			PointF p0 = p.getCenter();
			// Each cross arm extends 3 × thickness from the point, so thickness 2 draws a 12 px
			// cross.
			canvas.drawLine(p0.x - 3 * thickness, p0.y, p0.x + 3 * thickness, p0.y, paint);
			canvas.drawLine(p0.x, p0.y - 3 * thickness, p0.x, p0.y + 3 * thickness, paint);
		}
		controlPoint.draw(canvas, false, density);
		if (selected) {
			for (PointHandle p : handles) {
				p.draw(canvas);
			}
			selector.draw(canvas);
		}
	}

	@Override
	/** 拖动单个点或整组平移，并在移动后重新计算几何。 Moves either one selected marker or whole group and updates
	 * geometry. */
	public void moveBy(float x, float y) {
		if ((x < minX) || (x > maxX) || (y < minY) || (y > maxY))
			return;
		float dx = x - lastTouch.x;
		float dy = y - lastTouch.y;

		// Only the first selected handle moves, snapped to the touch point. The label follows only
		// when that handle is the first one.
		if (!labelHit) {
			for (int i = 0; i < handles.size(); i++) {
				PointHandle h = handles.get(i);
				if (h.isSelected()) {
					h.moveTo(new PointF(x, y));
					if (i == 0) controlPoint.move(dx, dy);
					updateGeometry();
					break;
				}
			}
		} else {
			RectF box = new RectF();
			path.computeBounds(box, true);
			box.offset(dx, dy);
			// The delta is trimmed so the point bounds stay inside the limits.
			if (box.left < minX)
				dx += minX - box.left;
			else if (box.right > maxX)
				dx += maxX - box.right;
			if (box.top < minY)
				dy += minY - box.top;
			else if (box.bottom > maxY)
				dy += maxY - box.bottom;
			// lastTouch advances by the clamped delta, so the next move is measured from where the
			// points actually went.
			x = lastTouch.x + dx;
			y = lastTouch.y + dy;
			if (controlPoint != null) controlPoint.move(dx, dy);
			for (PointHandle h : handles)
				h.moveBy(dx, dy);
			// The path and region are shifted directly rather than rebuilt. The point count, and
			// so the label text, is unchanged.
			path.offset(dx, dy);
			box = new RectF();
			path.computeBounds(box, true);
			region.setPath(path, new Region((int) box.left, (int) box.top, (int) box.right, (int) box.bottom));
		}
		lastTouch = new PointF(x, y);
	}

	@Override
	/** 取消选中时同步复位切换按钮。 Resets toggle buttons whenever selection is cleared. */
	public void setSelected(boolean select) {
		// Leaving selection returns the toggle to its reset state before the base class clears the
		// flag.
		if (!select)
			selector.reset();
		super.setSelected(select);
	}
}
