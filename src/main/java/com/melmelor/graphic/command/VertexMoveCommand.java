package com.melmelor.graphic.command;

import android.graphics.PointF;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.shape.Shape;

import java.util.Vector;

/**
 * Snapshot of a shape's handle centers, extra points and control position, taken before and after
 * a move. Create it before the move and call captureNewState once afterwards. Every point is
 * copied, so later moves do not change the snapshot.
 */
public class VertexMoveCommand extends Command {
  private final Vector<PointF> oldVertices, oldPositions;
  private final Vector<PointF> newVertices, newPositions;
  private PointF oldCenter = null, newCenter = null;

  public VertexMoveCommand(Shape shape) {
    super(shape);
    
    newVertices = new Vector<PointF>();
    oldVertices = new Vector<PointF>();
    newPositions = new Vector<PointF>();
    oldPositions = new Vector<PointF>();
    if (shape != null) {
      Vector<PointHandle> handles = this.shape.getHandles();

      for (int i = 0; i < handles.size(); i++) {
        PointF pt = handles.get(i).getCenter();
        oldPositions.add(new PointF(pt.x, pt.y));
      }

      Vector<PointF> pts = this.shape.getExtraPoints();
      PointF ps;
      for (int i = 0; i < pts.size(); i++) {
        ps = pts.get(i);
        oldVertices.add(new PointF(ps.x, ps.y));
      }

      PointF cp = this.shape.getControlPosition();
      if (cp != null) {
        oldCenter = new PointF(cp.x, cp.y);
      }
    }
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      if (newCenter != null) {
        shape.setControlPoint(newCenter);
      }

      // Update vertices
      Vector<PointHandle> vertices = shape.getHandles();
      Vector<PointF> geometries = shape.getExtraPoints();
      // Applies only while the counts still match. If captureNewState was never called,
      // newPositions is empty and redo changes nothing.
      if (newPositions.size() == vertices.size()
          && newVertices.size() == geometries.size()) {
        for (int i = 0; i < vertices.size(); i++) {
          // The constraint is lifted for the move and set again afterwards with the same point.
          if (vertices.get(i).isConstrained()) {
            PointF point = vertices.get(i).getConstraint();
            vertices.get(i).clearConstraint();

            vertices.get(i).moveTo(new PointF(newPositions.get(i).x, newPositions.get(i).y));

            vertices.get(i).setConstraint(point);
          } else {
            vertices.get(i).moveTo(new PointF(newPositions.get(i).x, newPositions.get(i).y));
          }
        }

        for (int i = 0; i < geometries.size(); i++) {
          // The snapshot points themselves are placed into the shape's list, not copies of them.
          geometries.set(i, newVertices.get(i));
        }
        shape.updateGeometry();
      }
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      if (oldCenter != null) {
        shape.setControlPoint(oldCenter);
      }

      Vector<PointHandle> vertices = shape.getHandles();
      Vector<PointF> geometries = this.shape.getExtraPoints();
      // A handle or extra point added or removed since the snapshot makes the counts differ, and
      // undo then leaves the shape untouched.
      if (oldPositions.size() == vertices.size()
          && oldVertices.size() == geometries.size()) {
        for (int i = 0; i < vertices.size(); i++) {
          if (vertices.get(i).isConstrained()) {
            PointF point = vertices.get(i).getConstraint();
            vertices.get(i).clearConstraint();

            vertices.get(i).moveTo(new PointF(oldPositions.get(i).x, oldPositions.get(i).y));

            vertices.get(i).setConstraint(point);
          } else {
            vertices.get(i).moveTo(new PointF(oldPositions.get(i).x, oldPositions.get(i).y));
          }
        }

        for (int i = 0; i < geometries.size(); i++) {
          geometries.set(i, oldVertices.get(i));
        }
        shape.updateGeometry();
      }
    }
  }

  /**
   * Appends to the new-state lists. A second call doubles them, the size check fails, and redo
   * does nothing.
   */
  public void captureNewState() {
    if (shape != null) {
      Vector<PointHandle> handles = shape.getHandles();

      for (int i = 0; i < handles.size(); i++) {
        PointF pt = handles.get(i).getCenter();
        newPositions.add(new PointF(pt.x, pt.y));
      }

      Vector<PointF> pts = this.shape.getExtraPoints();
      PointF ps;
      for (int i = 0; i < pts.size(); i++) {
        ps = pts.get(i);
        newVertices.add(new PointF(ps.x, ps.y));
      }

      PointF cp = shape.getControlPosition();
      if (cp != null) {
        newCenter = new PointF(cp.x, cp.y);
      }
    }
  }
}
