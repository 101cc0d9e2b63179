/*
 * Edits the color, line thickness and info display of the graphic selected on a GraphicLayer.
 * refreshState copies the selection into the info button and the two pickers. The pickers report a
 * new index back through Handler messages whose what field is the index, and that index is applied
 * to the layer as an enum ordinal. The layer comes from setGraphicLayer; without one, changes only
 * update the cached indices.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.bms.bmspix.R;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;

public class PropSetFragment extends Fragment {
    private ImageButton showInfoButton;
    private ColorPicker colorPicker;
    private ThicknessPicker thicknessPicker;

    private GraphicLayer graphicLayer;
    /**
     * Cached ordinals of LineColor and LineThickness; refreshState reapplies them to the pickers
     * when no layer is set.
     */
    private int colorIndex = 0;
    private int thicknessIndex = 0;
    // 0: info toggle unavailable, 1: off, 2: on
    private int infoState = 0;

    /**
     * Flips the button first and passes its new state on, so the button decides the activated
     * value.
     */
    private void onInfoClick(View view) {
        showInfoButton.setActivated(!showInfoButton.isActivated());
        setInfoActivated(showInfoButton.isActivated());
    }

    /**
     * Does nothing while the toggle is unavailable. The layer call toggles rather than sets, so
     * the layer stays in step with the button only because refreshState aligned both before the
     * click.
     */
    private void setInfoActivated(boolean activated) {
        if (infoState == 0) {
            return;
        }
        infoState = activated ? 2 : 1;
        if (graphicLayer != null) {
            graphicLayer.toggleSelectedInfo();
        }
    }

    /**
     * The index is used as a LineThickness ordinal; an index outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    private void onThicknessChanged(int index) {
        thicknessIndex = index;
        if (graphicLayer != null) {
            graphicLayer.setSelectedThickness(LineThickness.values()[index]);
        }
    }

    /**
     * Each picker gets its own Handler bound to the creating thread, and the what field of each
     * message carries the chosen index.
     */
    @SuppressLint("HandlerLeak")
    private void bindPickerHandlers() {
        showInfoButton.setOnClickListener(this::onInfoClick);

        Handler colorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onColorChanged(msg.what);
            }
        };
        colorPicker.setHandler(colorHandler);

        Handler thicknessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onThicknessChanged(msg.what);
            }
        };
        thicknessPicker.setHandler(thicknessHandler);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-reads the layer on show, so the controls match whatever is selected at that moment.
        if (!hidden) {
            refreshState();
        }
    }

    public void setGraphicLayer(GraphicLayer layer) {
        graphicLayer = layer;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs the views from onCreateView. Without a layer, the cached state is reapplied as is. For
     * TYPE_NONE, both indices reset to 0 and the info button is enabled and off. Calibration,
     * scale bar, dot and text shapes make the toggle unavailable; any other shape, such as a line
     * whose info is shown, gives state 2, an enabled and activated button.
     */
    public void refreshState() {
        GraphicType shapeType;
        if (graphicLayer != null) {
            shapeType = graphicLayer.getGraphicType();
            if (shapeType != GraphicType.TYPE_NONE) {
                colorIndex = graphicLayer.getSelectedColor().ordinal();
                thicknessIndex = graphicLayer.getSelectedThickness().ordinal();
                if (shapeType != GraphicType.TYPE_CALIBRATION
                        && shapeType != GraphicType.TYPE_SCALEBAR
                        && shapeType != GraphicType.TYPE_DOT
                        && shapeType != GraphicType.TYPE_TEXT) {
                    infoState = !graphicLayer.isSelectedInfoShown() ? 1 : 2;
                } else {
                    infoState = 0;
                }
            } else {
                colorIndex = 0;
                thicknessIndex = 0;
                infoState = 1;
            }
        }

        switch (infoState) {
            case 0:
                showInfoButton.setEnabled(false);
                showInfoButton.setActivated(false);
                break;
            case 1:
                showInfoButton.setEnabled(true);
                showInfoButton.setActivated(false);
                break;
            case 2:
                showInfoButton.setEnabled(true);
                showInfoButton.setActivated(true);
                break;
        }

        colorPicker.selectIndex(colorIndex);
        thicknessPicker.selectIndex(thicknessIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * As with thickness, the index is a LineColor ordinal and must lie within the enum.
     */
    public void onColorChanged(int index) {
        colorIndex = index;
        if (graphicLayer != null) {
            graphicLayer.setSelectedColor(LineColor.values()[index]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // refreshState needs all three views, and it runs before the picker handlers are
        // installed.
        View rootView = inflater.inflate(R.layout.panel_propset, container, false);
        showInfoButton = rootView.findViewById(R.id.showInfo_prop);
        colorPicker = rootView.findViewById(R.id.scroller_colorpicker);
        thicknessPicker = rootView.findViewById(R.id.scroller_thicknesspicker);

        refreshState();
        bindPickerHandlers();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
