/*
 * Removes a point handle from a shape's handle list on redo, deselecting it first, and reinserts
 * it at the stored index on undo.
 */
package com.melmelor.graphic.command;

import com.melmelor.draw.overlay.PointHandle;
import com.melmelor.shape.Shape;

import java.util.Vector;

public class RemoveElementCommand extends Command {
  private int index = 0;
  private final Vector<PointHandle> elements;
  private final PointHandle element;

  
  public RemoveElementCommand(Shape shape, int index, PointHandle element) {
    super(shape);
    this.index = index;
    // Reads the handle list from the shape, so a null shape throws here.
    this.elements = shape.getHandles();
    this.element = element;
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      element.setSelected(false);
      shape.onSelectedChanged(false);
      elements.remove(element);
      shape.updateGeometry();
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      // The handle returns to its old slot only if index was its position when it was removed, and
      // an index above the list size makes Vector.add throw.
      elements.add(index, element);
      shape.updateGeometry();
    }
  }
}
