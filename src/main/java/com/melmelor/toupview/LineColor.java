/*
 * Seven named line colours, declared in order with no fields or methods.
 */
package com.melmelor.toupview;

public enum LineColor {
    COLOR_LINE1,
    COLOR_LINE2,
    COLOR_LINE3,
    COLOR_LINE4,
    COLOR_LINE5,
    COLOR_LINE6,
    COLOR_LINE7
}
