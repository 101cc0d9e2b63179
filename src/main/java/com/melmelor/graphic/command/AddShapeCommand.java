/*
 * Adds one shape to a shared list on redo and removes it on undo; undo first clears its selection,
 * and a null shape makes both calls do nothing.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;

import java.util.List;

public class AddShapeCommand extends Command {

  private final List<Shape> shapes;

  public AddShapeCommand(Shape shape, List<Shape> shapes) {
    super(shape);
    this.shapes = shapes;
  }

  @Override
  public void redo() {
    if (shape != null) {
      shape.updateLabel();
      shapes.add(shape);
    }
  }

  @Override
  public void undo() {
    if (shape != null) {
      shape.setSelected(false);
      shape.onSelectedChanged(false);
      shapes.remove(shape);
    }
  }
}
