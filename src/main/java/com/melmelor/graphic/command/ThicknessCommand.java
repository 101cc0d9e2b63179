/*
 * Sets one shape's line thickness on redo; undo puts back the thickness captured when the command
 * was built.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;
import com.melmelor.toupview.LineThickness;

public class ThicknessCommand extends Command {
  private LineThickness newThickness, oldThickness;

  
  public ThicknessCommand(Shape shape, LineThickness thickness) {
    super(shape);
    // With a null shape, both values stay THICKNESS_M and redo and undo do nothing.
    oldThickness = LineThickness.THICKNESS_M;
    newThickness = oldThickness;
    if (shape != null) {
      oldThickness = shape.getThickness();
      newThickness = thickness;
    }
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      shape.setThickness(newThickness);
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      shape.setThickness(oldThickness);
    }
  }
}
