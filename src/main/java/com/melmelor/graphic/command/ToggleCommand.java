/*
 * Flips a shape's movable flag, and undo flips it again because two flips restore the original
 * value.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;

public class ToggleCommand extends Command {

  
  public ToggleCommand(Shape shape) {
    super(shape);
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      shape.setMovable(!shape.isMovable());
    }
  }

  
  @Override
  public void undo() {
    redo();
  }
}
