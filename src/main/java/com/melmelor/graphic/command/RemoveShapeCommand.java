/*
 * Removes one shape from a shared list on redo. Undo adds it back at the end of the list,
 * deselected and with its label refreshed.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;

import java.util.List;

public class RemoveShapeCommand extends Command {
  private final List<Shape> shapes;

  
  public RemoveShapeCommand(Shape shape, List<Shape> shapes) {
    super(shape);
    this.shapes = shapes;
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      shape.onSelectedChanged(false);
      shapes.remove(shape);
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      shape.setSelected(false);
      shape.updateLabel();
      shapes.add(shape);
    }
  }
}
