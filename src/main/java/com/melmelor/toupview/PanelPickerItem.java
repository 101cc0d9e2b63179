/*
 * Picker entry whose icon shrinks as its distance from the picker's center grows; the picker
 * passes that signed distance to updateSize on every scroll step. Sizes come from dimension
 * resources and the icon background from the first styled attribute.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bms.bmspix.R;

public class PanelPickerItem extends FrameLayout {
    private final ImageView iconView;
    private final float scaleFactor;
    private final float fullSize;
    private final float iconSize;


    public PanelPickerItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelPickerItem(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PanelPickerItem(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        final View container = LayoutInflater.from(context).inflate(R.layout.lyt_panelpickeritem, this, true);
        iconView = container.findViewById(R.id.panelpicker_item);
        final float arrowHeight = context.getResources().getDimensionPixelSize(R.dimen.arrow_size);
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.network_btn_size)
                - context.getResources().getDimensionPixelSize(R.dimen.icon_gap) * 2;
        fullSize = context.getResources().getDimensionPixelOffset(R.dimen.network_btn_size);
        // Share of the distance taken off the icon: at the clamp distance fullSize the icon loses
        // fullSize minus arrowHeight, ending at arrowHeight minus both gaps.
        scaleFactor = ((fullSize - arrowHeight) / fullSize);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.attrsPanelPickerItem);
        iconView.setBackground(attributes.getDrawable(0));
        attributes.recycle();
    }

    public void updateSize(final float offset) {
        // The sign is dropped, so items above and below the center shrink alike; e.g. button 100,
        // gap 10 and arrow 40 give iconSize 80 and scaleFactor 0.6, so offset 50 makes the icon 50
        // px and any offset past 100 makes it 20 px.
        float y = Math.abs(offset);
        if (y > fullSize) {
            y = fullSize;
        }
        final int size = (int) (iconSize - scaleFactor * y);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        iconView.setLayoutParams(layoutParams);
    }

}
