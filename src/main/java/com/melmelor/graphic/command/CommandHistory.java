/*
 * Keeps two stacks of commands. Execute and redo push onto the undo stack, undo moves the top
 * command to the redo stack, and a fresh execute drops all redo entries. After most changes the
 * listener, if one is set, is told whether undo and redo are possible.
 */
package com.melmelor.graphic.command;

import java.util.Stack;

public class CommandHistory {
  /**
   * Null until setListener is called, and every notification is skipped while it is null.
   */
  private Listener listener = null;

  
  private final Stack<Command> undoStack, redoStack;

  
  public CommandHistory() {
    undoStack = new Stack<>();
    redoStack = new Stack<>();
  }

  
  public boolean canRedo() {
    return !redoStack.empty();
  }

  
  public boolean canUndo() {
    return !undoStack.empty();
  }

  
  public void clearRedo() {
    redoStack.clear();
    if (listener != null) {
      listener.onStateChanged(canUndo(), canRedo());
    }
  }

  
  public void clearUndo() {
    undoStack.clear();
    if (listener != null) {
      listener.onStateChanged(canUndo(), canRedo());
    }
  }

  
  /**
   * Applies the command before recording it. A new change empties the redo stack.
   */
  public void execute(Command command) {
    redoStack.clear();
    command.redo();
    undoStack.push(command);

    if (listener != null) {
      listener.onStateChanged(canUndo(), canRedo());
    }
  }

  
  public void redo() {
    if (!redoStack.isEmpty()) {
      // A redone command goes back onto the undo stack; the rest of the redo stack stays.
      Command command = redoStack.pop();
      command.redo();
      undoStack.push(command);
      refresh();
    }
  }

  
  public void setListener(Listener l) {
    listener = l;
  }

  
  public void undo() {
    if (!undoStack.empty()) {
      Command command = undoStack.pop();

      command.undo();
      redoStack.push(command);

      if (listener != null) {
        listener.onStateChanged(canUndo(), canRedo());
      }
    }
  }

  /**
   * Empties both stacks without notifying the listener, so call refresh afterwards to bring the
   * listener's undo and redo state up to date.
   */
  public void reset() {
    undoStack.clear();
    redoStack.clear();
  }

  public void refresh() {
    if (listener != null) {
      listener.onStateChanged(canUndo(), canRedo());
    }
  }

  /**
   * True whenever an executed or redone command is still on the undo stack.
   */
  public boolean hasChanges() {
    return canUndo();
  }

  /**
   * Changes no stack and only sends the current state to the listener again.
   */
  public void commit() {
    refresh();
  }

  public interface Listener {
    void onStateChanged(boolean undoable, boolean redoable);
  }

}
