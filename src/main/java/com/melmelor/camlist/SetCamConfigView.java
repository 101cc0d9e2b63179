/*
 * Shows a settings panel with one switch that marks a camera as busy. Toggling the switch writes
 * the state to the app's data cache under the camera's id and copies it onto the CameraItem.
 * setItem must run before the user can toggle, because the listener uses item without a null
 * check.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.MyApp;

public class SetCamConfigView extends SettingPanel {

    private final View rootView;
    private CheckBox busySwitch;
    private CameraItem item;

    public SetCamConfigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetCamConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SetCamConfigView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.lyt_cam_setting, this, true);

        bindViews();
    }

    private void bindViews() {

        TextView textView = rootView.findViewById(R.id.text_name);
        textView.setText(R.string.str_cam_hw);

        busySwitch = rootView.findViewById(R.id.bt_switch);
        busySwitch.setOnCheckedChangeListener((v, c) -> onSwitchChanged(v, c));

    }

    /**
     * Stores the value keyed by the camera id, so each camera keeps its own busy flag.
     */
    private void onSwitchChanged(CompoundButton v, boolean checked) {
        MyApp.dataCache.getDefaultEditor().putBoolean(item.getCameraId(), checked).apply();
        item.setBusy(checked);
    }

    @Override
    public int getTitleString() {
        return R.string.str_cam_set;
    }

    /**
     * item is assigned first because setChecked fires the listener when the state changes, and the
     * listener then writes the item's own value back.
     */
    public void setItem(CameraItem item) {
        this.item = item;
        busySwitch.setChecked(item.isBusy());
    }
}
