/*
 * Lists the graphic kinds from TYPE_NONE to TYPE_FOUCSGRAPHIC; only names and declaration order
 * are defined.
 */
package com.melmelor.toupview;

public enum GraphicType {
    TYPE_NONE,
    TYPE_DOT,
    TYPE_LINE,
    TYPE_DOUBLELINE,
    TYPE_ARROWLINE,
    TYPE_CORNER,
    TYPE_RECTANGLE,
    TYPE_POLYGON,
    TYPE_CIRCLE,
    TYPE_TEXT,
    TYPE_SCALEBAR,
    TYPE_CALIBRATION,
    TYPE_FOUCSGRAPHIC,
}
