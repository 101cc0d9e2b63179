/*
 * Five thickness steps whose toString gives the numeric value rather than the name, e.g.
 * THICKNESS_L gives "2".
 */
package com.melmelor.toupview;

public enum LineThickness {
    THICKNESS_S(0),
    THICKNESS_M(1),
    THICKNESS_L(2),
    THICKNESS_XL(3),
    THICKNESS_XXL(4);

    private final int value;

    LineThickness(int val) {
        this.value = val;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
