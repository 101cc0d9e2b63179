/*
 * Records a shape's handle centers, extra points and control position from before and after an
 * edit, so the edit can be undone and redone. The constructor copies the current state as the old
 * snapshot. captureNewState copies the state again as the new snapshot, so it has to run after the
 * edit is done. Redo and undo write one snapshot back by index, and they skip the handles and
 * extra points when the shape's counts differ from the snapshot's.
 */
package com.melmelor.graphic.command;

import android.graphics.PointF;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.shape.Shape;

import java.util.Vector;

public class VertexMoveCommand extends Command {
  private final Vector<PointF> oldExtraPoints, oldHandleCenters;
  private final Vector<PointF> newExtraPoints, newHandleCenters;
  /**
   * These stay null when the shape has no control position, and then the control point is left
   * alone.
   */
  private PointF oldControlPosition = null, newControlPosition = null;

  public VertexMoveCommand(Shape shape) {
    super(shape);
    
    newExtraPoints = new Vector<PointF>();
    oldExtraPoints = new Vector<PointF>();
    newHandleCenters = new Vector<PointF>();
    oldHandleCenters = new Vector<PointF>();
    if (shape != null) {
      Vector<PointHandle> handles = this.shape.getHandles();

      for (int i = 0; i < handles.size(); i++) {
        PointF pt = handles.get(i).getCenter();
        // Each point is copied, so later moves of the handle do not alter the snapshot.
        oldHandleCenters.add(new PointF(pt.x, pt.y));
      }

      Vector<PointF> pts = this.shape.getExtraPoints();
      PointF ps;
      for (int i = 0; i < pts.size(); i++) {
        ps = pts.get(i);
        oldExtraPoints.add(new PointF(ps.x, ps.y));
      }

      PointF cp = this.shape.getControlPosition();
      if (cp != null) {
        oldControlPosition = new PointF(cp.x, cp.y);
      }
    }
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      // The control point is applied even when the count check below fails.
      if (newControlPosition != null) {
        shape.setControlPoint(newControlPosition);
      }

      // Update handles
      Vector<PointHandle> handles = shape.getHandles();
      Vector<PointF> extraPoints = shape.getExtraPoints();
      // Applies only while the counts still match. If captureNewState was never called,
      // newHandleCenters is empty and redo changes nothing.
      if (newHandleCenters.size() == handles.size()
          && newExtraPoints.size() == extraPoints.size()) {
        for (int i = 0; i < handles.size(); i++) {
          // The handle's constraint is taken off for the move and set back afterwards, so the move
          // is made without a constraint and the handle still has it once the move is done.
          if (handles.get(i).isConstrained()) {
            PointF point = handles.get(i).getConstraint();
            handles.get(i).clearConstraint();

            handles.get(i).moveTo(new PointF(newHandleCenters.get(i).x, newHandleCenters.get(i).y));

            handles.get(i).setConstraint(point);
          } else {
            handles.get(i).moveTo(new PointF(newHandleCenters.get(i).x, newHandleCenters.get(i).y));
          }
        }

        for (int i = 0; i < extraPoints.size(); i++) {
          // Puts the snapshot's own PointF objects into the shape's list rather than copies.
          extraPoints.set(i, newExtraPoints.get(i));
        }
        shape.updateGeometry();
      }
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      if (oldControlPosition != null) {
        shape.setControlPoint(oldControlPosition);
      }

      Vector<PointHandle> handles = shape.getHandles();
      Vector<PointF> extraPoints = this.shape.getExtraPoints();
      if (oldHandleCenters.size() == handles.size()
          && oldExtraPoints.size() == extraPoints.size()) {
        for (int i = 0; i < handles.size(); i++) {
          if (handles.get(i).isConstrained()) {
            PointF point = handles.get(i).getConstraint();
            handles.get(i).clearConstraint();

            handles.get(i).moveTo(new PointF(oldHandleCenters.get(i).x, oldHandleCenters.get(i).y));

            handles.get(i).setConstraint(point);
          } else {
            handles.get(i).moveTo(new PointF(oldHandleCenters.get(i).x, oldHandleCenters.get(i).y));
          }
        }

        for (int i = 0; i < extraPoints.size(); i++) {
          extraPoints.set(i, oldExtraPoints.get(i));
        }
        shape.updateGeometry();
      }
    }
  }

  /**
   * Appends to the new snapshot, so a second call doubles its size and the count check fails. For
   * example, 3 handles give 3 entries, a second call makes 6, and redo then moves no handles.
   */
  public void captureNewState() {
    if (shape != null) {
      Vector<PointHandle> handles = shape.getHandles();

      for (int i = 0; i < handles.size(); i++) {
        PointF pt = handles.get(i).getCenter();
        newHandleCenters.add(new PointF(pt.x, pt.y));
      }

      Vector<PointF> pts = this.shape.getExtraPoints();
      PointF ps;
      for (int i = 0; i < pts.size(); i++) {
        ps = pts.get(i);
        newExtraPoints.add(new PointF(ps.x, ps.y));
      }

      PointF cp = shape.getControlPosition();
      if (cp != null) {
        newControlPosition = new PointF(cp.x, cp.y);
      }
    }
  }
}
