/*
 * A compound control of a title, a value text, a SeekBar and minus/plus buttons that holds an int
 * value clamped to minValue..maxValue. The SeekBar works on an offset: its max is
 * maxValue-minValue and its progress is value-minValue. setValue clamps and converts into
 * progress, and progress changes convert back and reach the listener together with the configured
 * key. The step buttons route through setValue, and valueFormat only changes how the number is
 * printed.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.toupview.AttrIds;

import java.util.Locale;

public class PanelSeekbar extends LinearLayout {
    interface ValueChangeListener {
        void onValueChanged(int key, int value);
        void onStartTracking(int key, int value);
        void onStopTracking(int key, int value);
    }

    private int maxValue = 100;
    private int minValue = 0;
    private int currentValue = 0;
    private int valueFormat = 0;

    private TextView titleView;
    private TextView valueView;
    private SeekBar seekBar;
    private ImageButton minusButton;
    private ImageButton plusButton;
    private int key = 0;

    private ValueChangeListener listener;

    private boolean enabledFlag = true;
    private int titleResId = 0;

    public PanelSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PanelSeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater.from(context).inflate(R.layout.lyt_seekbar, this, true);

        titleView = findViewById(R.id.seekbar_title);
        valueView = findViewById(R.id.seekbar_value);
        seekBar = findViewById(R.id.seekbar_bar);
        minusButton = findViewById(R.id.seekbar_minus);
        plusButton = findViewById(R.id.seekbar_plus);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrsPanelSeekbar);
        if (null != typedArray) {
            String title = typedArray.getString(0);
            // Index 0 is read both as text and as a resource id. Keeping the id lets refreshTitle
            // reload the text after a configuration change.
            titleResId = typedArray.getResourceId(0, 0);
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            typedArray.recycle();
        }

        bindListeners();
    }

    /**
     * One listener serves both buttons and tells them apart by id; any other id returns without a
     * change.
     */
    private final OnClickListener stepClickListener = view -> onStepButtonClick(view);

    private void onStepButtonClick(View view) {
        int viewId = view.getId();

        if (R.id.seekbar_plus == viewId) {
            if (valueFormat == 2) {
                // Steps ignore the range and setValue clamps afterwards, so a plus press at max
                // leaves the value at max.
                currentValue += 100;
            } else {
                currentValue += 1;
            }
        } else if (R.id.seekbar_minus == viewId) {
            if (valueFormat == 2) {
                currentValue -= 100;
            } else {
                currentValue -= 1;
            }
        } else {
            return;
        }

        setValue(currentValue);
    }

    private void bindListeners() {
        plusButton.setOnClickListener(stepClickListener);
        minusButton.setOnClickListener(stepClickListener);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar also calls this when setValue's setProgress changes the progress.
                // fromUser is not checked, so steps and programmatic values reach the listener
                // too.
                currentValue = minValue + progress;
                updateValueText();
                if (null != listener) {
                    listener.onValueChanged(key, currentValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (null != listener) {
                    listener.onStartTracking(key, currentValue);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (null != listener) {
                    listener.onStopTracking(key, currentValue);
                }
            }
        });
    }

    /**
     * Format 0, and any unknown format, prints the integer. Format 1 divides by 100 with two
     * decimals, so 250 gives 2.50. Format 2 divides by 1000 with one decimal and a ms suffix, so
     * 12345 gives 12.3 ms.
     */
    private void updateValueText() {
        switch (valueFormat) {
            default:
            case 0:
                valueView.setText(String.valueOf(currentValue));
                break;
            case 1:
                valueView.setText(String.format(Locale.getDefault(), "%.2f", ((float) currentValue / 100)));
                break;
            case 2:
                valueView.setText(String.format(Locale.getDefault(), "%.1f", ((float) currentValue / 1000)) + " ms");
                break;
        }
    }

    /**
     * Stored only if the fragment implements ValueChangeListener; otherwise any earlier listener
     * stays.
     */
    public void setListener(BasePanelFragment listener) {
        if (listener instanceof ValueChangeListener) {
            this.listener = listener;
        }
    }

    public int getCurrentValue() {
        return currentValue;
    }

    @Override
    public boolean isEnabled() {
        return enabledFlag;
    }

    public void refreshTitle() {
        if (titleResId != 0) {
            titleView.setText(titleResId);
        }
    }

    public void setValueFormat(int format) {
        valueFormat = format;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Skips the work when nothing changes. The LinearLayout's own enabled state is never
        // touched, so isEnabled reports only enabledFlag.
        if (enabledFlag == enable) {
            return;
        }

        minusButton.setEnabled(enable);
        plusButton.setEnabled(enable);
        seekBar.setEnabled(enable);
        enabledFlag = enable;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setMaxValue(int max) {
        maxValue = max;
        // The SeekBar max is the width of the range, so min 2000 and max 15000 give 13000.
        // currentValue is not clamped again until the next setValue.
        seekBar.setMax(maxValue - minValue);
    }

    public void setMinValue(int min) {
        minValue = min;
        seekBar.setMax(maxValue - minValue);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(int value) {
        if (value > maxValue) value = maxValue;
        if (value < minValue) value = minValue;

        currentValue = value;

        // Progress is the offset from minValue: with min 2000, a value of 5000 sets progress 3000.
        seekBar.setProgress(currentValue - minValue);
        updateValueText();
    }
}
