/*
 * Lists three visibility states; only their names and declaration order are defined here.
 */
package com.melmelor.toupview;

public enum VisibilityState {
    STATE_UNCERTAIN,
    STATE_HIDE,
    STATE_SHOW,
}
