package com.melmelor.toupview.popWindow;

/**
 * unit indexes GraphicLayer.unitNames (0 = pixels); scale is pixels per unit.
 */
public class CalibrationEntry {
    public String name;
    public int unit;
    public float scale;

    /**
     * The uncalibrated default row; it is never saved.
     */
    public CalibrationEntry() {
        this("NA", 0, 1.0f);
    }

    public CalibrationEntry(String name, int unit, float scale) {
        this.name = name;
        this.unit = unit;
        this.scale = scale;
    }
}
