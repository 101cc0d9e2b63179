package com.melmelor.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.SpannableString;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.draw.overlay.TextLabel;
import com.melmelor.toupview.GraphicType;

/**
 * 线条测量类（继承 Shape）。 负责管理一条测量线段，Performs length computation, rotated text label, and shaped hit
 * region. 命中区域在 updateGeometry 中根据两个端点重建。
 */
public class LineMeasure extends Shape {
	private double length; // 管理线段当前长度。Stores current length of the line.
	private float angle; // 线段与X轴的交角。Tracks the slope angle for label rotation.

	/**
	 * 构造函数，初始化测量线。 Constructor for creating a new line measurement.
	 *
	 * @param start
	 *            起点坐标 start
	 * @param end
	 *            终点坐标 end
	 * @param density
	 *            屏幕密度 density
	 */
	public LineMeasure(PointF start, PointF end, float density) {
		super(density);
		type = GraphicType.TYPE_CALIBRATION;
		// The stored length is the scaled value; the raw pixel distance is only used to get it.
		length = Math.hypot(start.x - end.x, start.y - end.y); // 计算初始长度 euclidean length
		length = scaleLength(length);
		// 创建起止锚点。 Create draggable endpoints.
		PointHandle p1 = new PointHandle(start);
		PointHandle p2 = new PointHandle(end);
		handles.add(p1);
		handles.add(p2);
		// 设置文本标签 Text label centered between endpoints.
		controlPoint = new TextLabel(new PointF((start.x + end.x) / 2, (start.y + end.y) / 2));
		controlPoint.setMinWidth(200);
		controlPoint.setClamp(false);
		updateGeometry();
	}

	@Override
	/**
	 * 线条测量不支持 labelHit，始终设置为 false。 Lines always keep it disabled.
	 */
	public void setLabelHit(boolean labelHit) {
		// The argument is ignored, so labelHit stays false for lines whatever the caller passes.
		this.labelHit = false;
	}

	@Override
	/**
	 * 使用四舍五入的像素长度更新文本标签。 Updates rounded pixel length.
	 */
	public void updateLabel() {
		// Math.round rounds half up, so a scaled length of 12.5 shows as "13 pixels".
		controlPoint.layoutText(new SpannableString(String.valueOf(Math.round(length)) + " pixels"));
	}

	@Override
	/**
	 * 计算线条的路径、长度、角度，并更新命中区域。重建四边形 Recomputes path, length, and rotation;
	 * rebuilds quad region.
	 */
	public void updateGeometry() {
		path = new Path();
		PointF p1 = handles.get(0).getCenter();
		PointF p2 = handles.get(1).getCenter();

		// 计算线段方向的余弦与正弦 Direction cosine and sine of the line.
		final double length = Math.hypot(p1.x - p2.x, p1.y - p2.y);
		this.length = scaleLength(length);
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		// cos and sin are the cosine and sine of the direction from p2 to p1.
		float cos = dx / (float) length;
		float sin = dy / (float) length;
		// 将方向转换为标签旋转角度（度） Converts the direction into the label rotation in degrees.
		angle = (float) (Math.acos(cos) / Math.PI * 180);
		if (sin < 0)
			angle = -angle;
		if (cos < 0)
			angle -= 180;
		// Compute perpendicular offset vectors controlling quad thickness.
		float dx1 = 25 * sin;
		float dy1 = 25 * cos;
		// 四个点，依序为起点、终点两侧的偏置点
		PointF p21 = new PointF(p1.x - dx1, p1.y + dy1);
		PointF p22 = new PointF(p1.x + dx1, p1.y - dy1);
		PointF p23 = new PointF(p2.x + dx1, p2.y - dy1);
		PointF p24 = new PointF(p2.x - dx1, p2.y + dy1);
		// 同时更新 path 和 region
		path.moveTo(p22.x, p22.y);
		path.lineTo(p21.x, p21.y);
		path.lineTo(p24.x, p24.y);
		path.lineTo(p23.x, p23.y);
		path.lineTo(p22.x, p22.y);
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		// The region is the filled quad, clipped to its bounds truncated to int.
		region.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
		updateLabel();
	}

	@Override
	/** 返回一份深拷贝副本（位置、可移动状态、标签状态、颜色、粗细），用于撤销快照。 */
	public LineMeasure copy() {
		PointF pt0 = new PointF(), pt1 = new PointF();
		pt0.set(handles.get(0).getCenter());
		pt1.set(handles.get(1).getCenter());
		LineMeasure obj = new LineMeasure(pt0, pt1, density);
		obj.setMovable(controlsEnabled);
		PointF pt = controlPoint.getPosition();
		obj.setControlPoint(new PointF(pt.x, pt.y));
		obj.color = color;
		obj.thickness = thickness;
		return obj;
	}

	/**
	 * 获取线段当前长度。 Returns the measured length.
	 *
	 * @return 线段长度 Line length.
	 */
	public double getLength() {
		return length;
	}

	@Override
	/** 绘制红色线条、端点手柄以及旋转文本标签。 Renders red line, grapple endpoints, and rotated label. */
	public void drawContent(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		PointF p1 = handles.get(0).getCenter(), p2 = handles.get(1).getCenter();
		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);

		// Ticks reuse the unscaled pixel direction, giving a 50 px stroke across each endpoint.
		// Color and width are fixed here, not taken from color/thickness.
		final double length = Math.hypot(p1.x - p2.x, p1.y - p2.y);
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		float cos = dx / (float) length;
		float sin = dy / (float) length;
		// 端点处的垂直短线 Perpendicular end ticks.
		// dx1 = sin, dy1 = cos
		float spx=p1.x, spy = p1.y, epx = p2.x, epy = p2.y;
		float dx1 = 25 * sin;
		float dy1 = 25 * cos;
		canvas.drawLine(spx-dx1,spy+dy1,spx+dx1,spy-dy1, paint);
		canvas.drawLine(epx-dx1,epy+dy1,epx+dx1,epy-dy1, paint);

		for (PointHandle handle : handles) {
			handle.draw(canvas);
		}
		// save/restore keeps any canvas state changed while drawing the label from reaching later
		// drawing.
		canvas.save();
		// The label is anchored at the first handle and rotated by the angle computed in
		// updateGeometry.
		controlPoint.setAnchor(new PointF(p1.x, p1.y));
		controlPoint.setRotation(angle);
		controlPoint.setOffset(new PointF(0, -30));
		controlPoint.draw(canvas, false, density);
		canvas.restore();
	}

	@Override
	protected void onTranslated(float dx, float dy) {
		// The label is recentred on the midpoint, so handles (0,0) and (100,40) put it at (50,20).
		controlPoint.setPositionDirect(new PointF((handles.get(0).getCenter().x + handles.get(1).getCenter().x) / 2,
				(handles.get(0).getCenter().y + handles.get(1).getCenter().y) / 2)); // 更新标签位置
	}
}
