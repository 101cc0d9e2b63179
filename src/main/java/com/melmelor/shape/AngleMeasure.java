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
import com.melmelor.toupview.GraphicType;

import java.util.Locale;

/**
 * 角度测量实现，记录三个锚点，计算夹角并渲染弧线。 Angle measurement shape implementing three anchors and arc drawing.
 */
public class AngleMeasure extends Shape {
	private float startAngle = 0; // 起始角 Starting sweep angle in degrees.
	private float sweepAngle = 0; // 扫过角 Arc sweep measured in degrees.

	/**
	 * 构造带三个锚点的角度测量。 Creates the angle measure with a vertex and two arm endpoints.
	 *
	 * @param pt0 顶点 Vertex point.
	 * @param pt1 第一条边终点 Endpoint of first arm.
	 * @param pt2 第二条边终点 Endpoint of second arm.
	 * @param density 屏幕密度 Screen density for label drawing.
	 */
	public AngleMeasure(PointF pt0, PointF pt1, PointF pt2, float density) {
		// Handle order is 0 = first arm end, 1 = vertex, 2 = second arm end. Every method indexes
		// on that order.
		super(density);
		this.type = GraphicType.TYPE_CORNER;
		PointHandle p1 = new PointHandle(pt1);
		PointHandle p0 = new PointHandle(pt0);
		PointHandle p2 = new PointHandle(pt2);
		handles.add(p1);
		handles.add(p0);
		handles.add(p2);
		// The label starts at the centroid of the three handles, so they must be added first.
		controlPoint = new TextLabel(getCenter());
		updateGeometry();
	}

	/**
	 * 计算两个向量之间的夹角（度）。 Returns angle in degrees between vector a and vector b.
	 */
	private float angleBetween(PointF a, PointF b) {
		double la = Math.hypot(a.x, a.y);
		double lb = Math.hypot(b.x, b.y);
		// A zero-length arm yields 0 degrees. This also avoids dividing by zero below.
		if (la == 0 || lb == 0)
			return 0;

		double cos = (a.x * b.x + a.y * b.y) / (la * lb);
		// Rounding can push cos just outside [-1, 1], where acos returns NaN. The result always
		// lies in 0..180.
		cos = cos > 1 ? 1 : cos;
		cos = cos < -1 ? -1 : cos;

		return (float) (Math.acos(cos) / Math.PI * 180);
	}

	/**
	 * 更新角度数字及 TextLabel。 Formats and renders the angle number plus degree symbol using spans.
	 */
	@Override
	public void updateLabel() {
		// The absolute sweep is shown, so -45.5 displays as "45.50". The trailing "o" is shrunk by
		// the span to serve as the degree mark.
		String a = ShapeFactory.angleLabel + " " + String.format(Locale.getDefault(), "%.2f", StrictMath.abs(sweepAngle));
		SpannableString str = new SpannableString(a + "o");
		str.setSpan(new ScaleSpan(0.2f), a.length(), a.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		controlPoint.layoutText(str);
	}

	/**
	 * 更新 path、角度、region 及 label。 Recalculates path, angle values, hit region, and text.
	 */
	@Override
	public void updateGeometry() {
		path = new Path();
		PointF mid = handles.get(1).getCenter();
		PointF left = handles.get(0).getCenter();
		PointF right = handles.get(2).getCenter();

		// 1. 折线
		path.moveTo(left.x, left.y);
		path.lineTo(mid.x, mid.y);
		path.lineTo(right.x, right.y);
		// 闭合形成命中区域
		path.lineTo(left.x, left.y);

		// 2. 向量
		PointF v1 = new PointF(left.x - mid.x, left.y - mid.y);
		PointF v2 = new PointF(right.x - mid.x, right.y - mid.y);

		// 起始角：v1 相对于 X 轴
		float start = angleBetween(v1, new PointF(1, 0));
		// Screen y grows downward, so a positive angle is clockwise, matching Canvas arcs. v1 =
		// (0, 10) gives 90 and v1 = (0, -10) gives -90.
		startAngle = (v1.y > 0) ? start : -start;

		// 扫过角
		sweepAngle = angleBetween(v1, v2);
		// 叉积为负时取反
		float cross = v1.x * v2.y - v2.x * v1.y;
		if (cross < 0)
			sweepAngle = -sweepAngle;

		RectF box = new RectF();
		path.computeBounds(box, true);
		region.setPath(path, new Region((int) box.left, (int) box.top, (int) box.right, (int) box.bottom));
		updateLabel();
	}

	/**
	 * 创建副本保留锚点、文本及颜色，用于撤销或复制。 Clones anchors, label position, and appearance.
	 *
	 * @return 复制后的角度测量 A copy used for undo/clone actions.
	 */
	@Override
	public AngleMeasure copy() {
		PointF a = new PointF(), b = new PointF(), c = new PointF();
		// The vertex (handle 1) is passed first to match the constructor's argument order.
		a.set(handles.get(1).getCenter());
		b.set(handles.get(0).getCenter());
		c.set(handles.get(2).getCenter());
		AngleMeasure obj = new AngleMeasure(a, b, c, density);
		obj.setMovable(controlsEnabled);
		PointF pt = controlPoint.getPosition();
		obj.setControlPoint(new PointF(pt.x, pt.y));
		obj.color = this.color;
		obj.thickness = this.thickness;
		return obj;
	}

	/**
	 * 返回所有锚点的质心，用于文本标签锚定。 Returns centroid of the anchors, useful for label placement.
	 *
	 * @return 平均中心点 Average center of all anchors.
	 */
	@Override
	public PointF getCenter() {
		if (handles.isEmpty())
			return null;
		float x = 0.0f, y = 0.0f;
		for (PointHandle p : handles) {
			x += p.getCenter().x;
			y += p.getCenter().y;
		}
		x /= handles.size();
		y /= handles.size();
		return new PointF(x, y);
	}

	/**
	 * 在画布上绘制两条边、弧线、锚点及标签。 Renders the two rays, arc path, handles, and text.
	 *
	 * @param canvas 绘制画布 Canvas used to render ray lines, arc, and label.
	 */
	@Override
	public void drawContent(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(thickness);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		PointF mid = handles.get(1).getCenter();
		PointF left = handles.get(0).getCenter();
		PointF right = handles.get(2).getCenter();
		Path angle = new Path();
		// 1. 折线
		angle.moveTo(left.x, left.y);
		angle.lineTo(mid.x, mid.y);
		angle.lineTo(right.x, right.y);
		// The arc has a fixed 25 px radius centred on the vertex. addArc starts a new contour, so
		// it is not joined to the arm lines.
		float radius = 25f;
		RectF oval = new RectF(mid.x - radius, mid.y - radius, mid.x + radius, mid.y + radius);
		angle.addArc(oval, startAngle, sweepAngle);
		canvas.drawPath(angle, paint);

		if (selected) {
			for (PointHandle h : handles)
				h.draw(canvas);
		}
		if (controlsEnabled)
			controlPoint.draw(canvas, selected, density);
	}
}
