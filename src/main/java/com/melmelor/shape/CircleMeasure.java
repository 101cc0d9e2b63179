package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;
import android.text.Spanned;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

/**
 * 圆形测量图形的核心实现，负责命中测试、几何更新、拖拽移动、文本标签维护等操作。 Circle measurement shape handling geometry
 * recalculation and drag behavior.
 */
public class CircleMeasure extends Shape {
	private double radius; // 半径 Stores the circle's scaled radius.

	/**
	 * 构造指定圆心与半径控制点的圆形测量。 Creates a circle measure with given center and edge point.
	 *
	 * @param p1 圆心坐标/point for center Center point in device coords.
	 * @param p2 点位于圆上/point on edge Edge anchor used to derive radius.
	 * @param density 屏幕密度/density Screen density for label drawing.
	 */
	public CircleMeasure(PointF p1, PointF p2, float density) {
		super(density);
		this.type = GraphicType.TYPE_CIRCLE;
		PointHandle center = new PointHandle(p1);
		PointHandle edge = new PointHandle(p2);
		handles.add(center);
		handles.add(edge);
		// getCenter reads handle 0, so both handles must be added before this line.
		controlPoint = new TextLabel(getCenter());
		updateGeometry();
	}

	/**
	 * 更新直径、周长和面积文本以及 TextLabel。 Formats measurement summary text with spans for the area exponent.
	 */
	@Override
	public void updateLabel() {
		SpannableString str;
		// Unit 0 rounds the radius first and derives everything from the rounded value. A radius
		// of 10.4 gives r=10, diameter 20, perimeter 63 and area 314. r * r is int arithmetic,
		// which stays exact only up to r = 46340.
		if (unitIndex == 0) {
			int r = (int) Math.round(radius);
			String d = ShapeFactory.diameterLabel + " " + String.valueOf(2 * r) + " " + GraphicLayer.unitNames[unitIndex] + "\n";
			String c = ShapeFactory.perimeterLabel + " " + String.valueOf(Math.round(2 * r * Math.PI))+ " "
							+ GraphicLayer.unitNames[unitIndex]
					+ "\n";
			String a = ShapeFactory.areaLabel + " " + String.valueOf(Math.round(r * r * Math.PI)) + " "
					+ GraphicLayer.unitNames[unitIndex];
			String s = d + c + a;
			str = new SpannableString(s);
		} else {
			// Lengths divide by scale and area by scale squared. A radius of 50 with scale 10
			// gives 10.00, 31.42 and 78.54. The default locale may print a comma as the decimal
			// separator.
			String d = ShapeFactory.diameterLabel + " " + String.format(Locale.getDefault(), "%.2f", radius * 2 / scale) + " "
					+ GraphicLayer.unitNames[unitIndex] + "\n";
			String c = ShapeFactory.perimeterLabel + " "
					+ String.format(Locale.getDefault(), "%.2f", radius * 2 * Math.PI / scale) + " "
					+ GraphicLayer.unitNames[unitIndex] + "\n";
			String a = ShapeFactory.areaLabel + " "
					+ String.format(Locale.getDefault(), "%.2f", radius * radius * Math.PI / (scale * scale)) + " "
					+ GraphicLayer.unitNames[unitIndex];
			String s = d + c + a;
			// The trailing "2" is the area unit exponent. The span covers exactly that one
			// character, starting at s.length().
			str = new SpannableString(s + "2");
			str.setSpan(new ScaleSpan(0.2f), s.length(), s.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		controlPoint.layoutText(str);
	}

	/**
	 * 用当前控制点刷新路径、区域与文本标签。 Recomputes path area and label after any geometry change.
	 */
	@Override
	public void updateGeometry() {
		path = new Path();
		PointF p1 = handles.get(0).getCenter();
		PointF p2 = handles.get(1).getCenter();
		double length = Math.hypot(p1.x - p2.x, p1.y - p2.y);
		radius = scaleLength(length);
		// The path uses the unscaled pixel radius. Because it is a closed circle, the region
		// covers the whole disc, so a hit anywhere inside counts.
		path.addCircle(p1.x, p1.y, (float) length, Path.Direction.CW);
		RectF box = new RectF();
		path.computeBounds(box, true);
		// Update region using path
		region.setPath(path, new Region((int) box.left, (int) box.top, (int) box.right, (int) box.bottom));
		updateLabel();
	}

	/**
	 * 返回复制实例，供撤销/重做或复制粘贴使用。 Creates a shape copy preserving handle positions, label anchor, and
	 * appearance.
	 *
	 * @return 新的拷贝实例/New copy sharing the same properties
	 */
	@Override
	public CircleMeasure copy() {
		PointF p0 = new PointF(), p1 = new PointF();
		p0.set(this.handles.get(0).getCenter());
		p1.set(this.handles.get(1).getCenter());

		CircleMeasure obj = new CircleMeasure(p0, p1, density);
		obj.setMovable(controlsEnabled);
		PointF pt = controlPoint.getPosition();
		obj.setControlPoint(new PointF(pt.x, pt.y));
		obj.color = this.color;
		obj.thickness = this.thickness;
		return obj;
	}

	/**
	 * 返回圆心坐标。 Gets the center's position in screen coordinates.
	 *
	 * @return 圆心 PointF，若无锚点则为 null/PointF of center or null if no handles exist
	 */
	@Override
	public PointF getCenter() {
		if (handles.isEmpty())
			return null;
		float x = handles.get(0).getCenter().x;
		float y = handles.get(0).getCenter().y;
		return new PointF(x, y);
	}

	/**
	 * 绘制圆形轮廓、锚点与标签。 Draws outlined circle, optional handles, and measurement text.
	 *
	 * @param canvas 绘制画布/canvas Canvas provided by the view for drawing.
	 */
	@Override
	public void drawContent(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(thickness);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		PointF p1 = handles.get(0).getCenter();
		PointF p2 = handles.get(1).getCenter();
		// This is the pixel radius for drawing, not the scaled radius field.
		float radius = (float) (Math.hypot(p1.x - p2.x, p1.y - p2.y));
		canvas.drawCircle(p1.x, p1.y, radius, paint);

		if (selected) {
			for (PointHandle h : handles)
				h.draw(canvas);
		}
		if (controlsEnabled) {
			controlPoint.draw(canvas, selected, density);
		}
	}

	/**
	 * 根据指针位移移动标签、单个端点或整个圆，并校验是否越过边界。 Moves the label, a single anchor, or the entire
	 * shape depending on selection.
	 *
	 * @param x 目标X坐标/x Target X coordinate derived from touch input.
	 * @param y 目标Y坐标/y Target Y coordinate derived from touch input.
	 */
	@Override
	public void moveBy(float x, float y) {
		// Out-of-bounds touches return before lastTouch is updated, so the next accepted delta is
		// measured from the last accepted point.
		if ((x < minX) || (x > maxX) || (y < minY) || (y > maxY))
			return;
		float dx = x - lastTouch.x;
		float dy = y - lastTouch.y;
		float radius;
		PointF p0 = new PointF(), p1 = new PointF();
		p0.set(handles.get(0).getCenter());
		p1.set(handles.get(1).getCenter());
		radius = (float) Math.hypot(p0.x - p1.x, p0.y - p1.y);
		PointF center = new PointF(p0.x, p0.y);
		RectF box = new RectF(center.x - radius, center.y - radius, center.x + radius,
				center.y + radius);

		// With both flags set, only the label moves. The handles are written back unchanged below.
		if (controlsEnabled && labelHit) {
			if (controlPoint != null) {
				controlPoint.move(dx, dy);
			}
		} else {
			// The selected handle jumps to the touch point rather than moving by a delta. If both
			// handles are selected, handle 0 wins. The move is rejected if the resulting circle's
			// bounding box would leave the bounds.
			if (handles.get(0).isSelected() || handles.get(1).isSelected()) {
				if (handles.get(0).isSelected()) {
					p0.set(x, y);
				} else {
					p1.set(x, y);
				}
				radius = (float) Math.hypot(p0.x - p1.x, p0.y - p1.y);
				center.set(p0.x, p0.y);

				box.set(center.x - radius, center.y - radius, center.x + radius,
						center.y + radius);
				if ((box.left < minX) || (box.top < minY) || (box.right > maxX) || (box.bottom > maxY)) {
					return;
				}
			} else {
				// A whole-shape drag starts only inside the disc. The delta is then trimmed so the
				// box stays inside: a box left 5 px past minX adds 5 to dx.
				if (!region.contains((int) x, (int) y)) {
					return;
				}
				box.offset(dx, dy);
				if (box.left < minX) {
					dx += minX - box.left;
				} else if (box.right > maxX) {
					dx += maxX - box.right;

				}
				if (box.top < minY) {
					dy += minY - box.top;
				} else if (box.bottom > maxY) {
					dy += maxY - box.bottom;
				}
				// Both handles move by the same delta, so the radius is unchanged.
				p0.offset(dx, dy);
				p1.offset(dx, dy);
				if (controlPoint != null) {
					controlPoint.move(dx, dy); // 同步文本标签位置
				}
			}
		}

		// updateGeometry then rebuilds the path, region and label text from the handle positions.
		handles.get(0).moveTo(p0);
		handles.get(1).moveTo(p1);
		updateGeometry(); // 更新整体几何
		lastTouch = new PointF(x, y);
	}
}
