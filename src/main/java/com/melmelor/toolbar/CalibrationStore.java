/*
 * Loads a list of calibration entries from shared preferences, with a default entry at slot 0
 * ahead of the stored ones, and tracks which entry is selected. Each entry's name is stored under
 * its position, while its unit and scale are stored under its name. save() writes list slots
 * 1..count back to positions 0..count-1.
 */
package com.melmelor.toolbar;

import android.content.SharedPreferences;

import com.melmelor.toupview.popWindow.CalibrationEntry;

import java.util.ArrayList;
import java.util.List;

public class CalibrationStore {
    private final SharedPreferences prefs;
    /**
     * Slot 0 holds a default entry built with no arguments, and stored entries follow from slot 1;
     * addItem and removeItem keep count equal to items.size() - 1.
     */
    public List<CalibrationEntry> items;
    public int index, count;

    CalibrationStore(SharedPreferences prefs) {
        this.prefs = prefs;
        this.count = prefs.getInt("cali_count", 0);
        items = new ArrayList<>();
        items.add(new CalibrationEntry());
        for (int i = 0; i < count; i++) {
            String itemName = prefs.getString("item_" + i, "NA");
            // A position with no stored name reads as "NA", and that entry's scale and unit then
            // fall back to 1.0 and 0 unless keys exist under that name.
            float scale = prefs.getFloat(itemName + "_scale", 1.0f);
            int unit = prefs.getInt(itemName + "_unit", 0);
            CalibrationEntry entry = new CalibrationEntry(itemName, unit, scale);

            items.add(entry);
        }
        index = prefs.getInt("Config_CaliIndex", 0);
    }

    public void addItem(CalibrationEntry item) {
        count++;
        items.add(item);
        index = items.size() - 1;
    }
    public void removeItem(int itemIndex){
        // Slot 0, the default entry, cannot be removed, so the valid range is 1..count.
        if (itemIndex < 1 || itemIndex > count) {
            return;
        }
        items.remove(itemIndex);
        count--;
        // Keeps the selection on the same entry when a lower slot is removed (index 3, remove 2,
        // index becomes 2); removing the selected entry falls back to the default at 0.
        if (index > itemIndex) {
            index--;
        }else if (index == itemIndex) {
            index = 0;
        }
    }

    public CalibrationEntry currentItem() {
        return items.get(index);
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cali_count", count).apply();
        editor.putInt("Config_CaliIndex", index).commit();

        for (int i = 0; i < count; i++) {
            // Stored position i maps to list slot i + 1, which skips the default entry.
            CalibrationEntry item = items.get(i + 1);
            editor.putString("item_" + i, item.name).commit();
            editor.putInt(item.name + "_unit", item.unit).commit();
            editor.putFloat(item.name + "_scale", item.scale).commit();
        }
    }
}
