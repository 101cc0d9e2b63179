/*
 * Inserts a point handle into a shape's handle list at a fixed index on redo and removes it on
 * undo, updating the geometry each time.
 */
package com.melmelor.graphic.command;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.shape.Shape;

import java.util.Vector;

public class InsertElementCommand extends Command {
  private int index = 0;
  private final Vector<PointHandle> elements;
  private final PointHandle element;

  
  public InsertElementCommand(Shape shape, int index, PointHandle element) {
    super(shape);
    this.index = index;
    // The shape is dereferenced here, so it must be non-null even though redo and undo check for
    // null.
    this.elements = shape.getHandles();
    this.element = element;
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      // Vector.add throws if index is above the current size.
      elements.add(index, element);
      shape.updateGeometry();
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      element.setSelected(false);
      shape.onSelectedChanged(false);
      elements.remove(element);
      shape.updateGeometry();
    }
  }
}
