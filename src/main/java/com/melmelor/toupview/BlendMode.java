/*
 * Lists three blend states; only their names and declaration order are defined here.
 */
package com.melmelor.toupview;

public enum BlendMode {
    STATE_NORMAL,
    STATE_ADD,
    STATE_SUB,
}
