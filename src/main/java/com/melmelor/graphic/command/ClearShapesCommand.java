/*
 * Empties a shared shape list on redo and keeps the removed shapes in a backup, which undo puts
 * back.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;

import java.util.ArrayList;
import java.util.List;

public class ClearShapesCommand extends Command {
  private final List<Shape> shapes;

  
  private final List<Shape> backup;

  
  public ClearShapesCommand(Shape shape, List<Shape> shapes) {
    super(shape);

    backup = new ArrayList<>();
    this.shapes = shapes;
  }

  
  @Override
  public void redo() {
    backup.addAll(shapes);
    shapes.clear();
  }

  
  @Override
  public void undo() {
    // Restores only while the list is still empty, then empties the backup for the next redo.
    if (shapes != null && shapes.isEmpty()) {
      shapes.addAll(backup);
      backup.clear();
    }
  }
}
