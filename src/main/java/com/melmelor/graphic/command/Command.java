/*
 * Base for undoable edits on one shape: redo applies the change and undo reverses it.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;

public abstract class Command {
  protected Shape shape;

  
  public Command(Shape shape) {
    this.shape = shape;
  }

  
  public abstract void redo();

  
  public abstract void undo();
}
