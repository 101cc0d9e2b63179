/*
 * Replaces a text shape's label on redo; undo restores the label read when the command was built.
 */
package com.melmelor.graphic.command;

import com.melmelor.shape.TextShape;

public class TextChangeCommand extends Command {
  private String newText, oldText;

  
  public TextChangeCommand(TextShape text, String value) {
    super(text);

    newText = value;
    oldText = text.getLabel();
  }

  
  @Override
  public void redo() {
    shape.setLabel(newText);
    shape.updateLabel();
  }

  
  @Override
  public void undo() {
    // Unlike redo, this does not call updateLabel.
    shape.setLabel(oldText);
  }
}
