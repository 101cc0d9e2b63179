/*
 * Sets one shape's line color on redo; undo restores the color the shape had when the command was
 * built.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.Shape;
import com.melmelor.toupview.LineColor;

public class ColorCommand extends Command {
  private LineColor newColor, previousColor;
  
  public ColorCommand(Shape shape, LineColor color) {
    super(shape);
    // With a null shape, both colors stay COLOR_LINE1 and neither call does anything.
    newColor = LineColor.COLOR_LINE1;
    previousColor = newColor;
    if (shape != null) {
      previousColor = shape.getLineColor();
      newColor = color;
    }
  }

  
  @Override
  public void redo() {
    if (shape != null) {
      shape.setLineColor(newColor);
    }
  }

  
  @Override
  public void undo() {
    if (shape != null) {
      shape.setLineColor(previousColor);
    }
  }
}
