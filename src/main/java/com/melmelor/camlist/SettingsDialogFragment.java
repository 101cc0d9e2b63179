/*
 * Modal editor for one camera item, with a camera tab and a Wi-Fi tab that swap two setting panels
 * inside one layout. The constructor snapshots the item; Cancel copies that snapshot back, while
 * OK and a cancel keep the item as it is. Views are bound in onCreateView, and onResume sizes the
 * window and selects the camera tab. Both buttons and a cancel stop the Wi-Fi panel and call the
 * listener given to setOnDismissListener. While the Wi-Fi panel is shown, it drives the OK button
 * and the title through a Handler.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bms.bmspix.R;

import java.util.Objects;

public class SettingsDialogFragment extends DialogFragment
{
    /**
     * The caller's own object: Cancel restores it by copying the snapshot into it rather than by
     * replacing the reference.
     */
    private final CameraItem config;
    /**
     * Snapshot taken at construction, before any edit; only Cancel reads it.
     */
    private final CameraItem configBackup;

    /**
     * For the system, which re-creates a shown dialog with its activity. No camera comes with it,
     * so the dialog edits a blank item.
     */
    public SettingsDialogFragment()
    {
        this(new CameraItem("", null));
    }

    public SettingsDialogFragment(CameraItem config)
    {
        this.config = config;
        this.configBackup = config.clone();
    }

    private Button leftButton;
    private Button rightButton;
    private View camTab;
    private View wifiTab;
    private SetCamConfigView camConfigView;
    private SetSTAModeView staModeView;
    /**
     * currentPanel and currentTab change together in showPanel and are null until the first call,
     * which onResume triggers.
     */
    private SettingPanel currentPanel;
    private TextView titleView;
    private View currentTab;
    /**
     * Kept here rather than on the Dialog, so releaseAndNotify calls it itself from each closing
     * path.
     */
    private DialogInterface.OnDismissListener dismissListener = null;

    @SuppressLint("HandlerLeak")
    private void showPanel(View tab, SettingPanel panel)
    {
        // Selecting the tab already shown does nothing, so the Wi-Fi list is not reloaded and the
        // handler is not replaced.
        if (tab == currentTab) return;

        // On the first call nothing is shown yet, so there is nothing to hide.
        if (currentTab != null) {
            currentTab.setActivated(false);
            currentPanel.setVisibility(View.GONE);
        }

        currentTab = tab;
        currentPanel = panel;

        currentTab.setActivated(true);
        currentPanel.setVisibility(View.VISIBLE);
        titleView.setText(currentPanel.getTitleString());

        // Only the Wi-Fi panel gets a handler: message 0 disables OK and greys its text, 1 enables
        // it again, and 2 reloads the title from the panel. The enabled checks skip redundant
        // colour changes.
        if (currentPanel == staModeView) {
            staModeView.setStateHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what)
                    {
                        case 0:
                            if (rightButton.isEnabled())
                            {
                                rightButton.setEnabled(false);
                                rightButton.setTextColor(getResources().getColor(R.color.btn_disabled_text));
                            }
                            break;
                        case 1:
                            if (!rightButton.isEnabled())
                            {
                                rightButton.setEnabled(true);
                                rightButton.setTextColor(getResources().getColor(R.color.btn_pressed));
                            }
                            break;
                        case 2:
                            titleView.setText(staModeView.getTitleString());
                            break;
                    }
                }
            });
            // The list is refreshed each time the Wi-Fi tab is opened.
            staModeView.refreshWifiList();
        } else {
            // Leaving the Wi-Fi tab drops its handler and re-enables OK. Only that panel's message
            // 0 can disable the button, and without this the camera panel would inherit it
            // disabled.
            staModeView.setStateHandler(null);
            rightButton.setEnabled(true);
            rightButton.setTextColor(getResources().getColor(R.color.btn_pressed));
        }
    }

    private void bindViews(View v)
    {
        leftButton = v.findViewById(R.id.Title_LeftBtn);
        leftButton.setText(getContext().getString(R.string.str_btn_cancel));
        rightButton = v.findViewById(R.id.Title_RightBtn);
        rightButton.setText(getContext().getString(R.string.str_btn_ok));

        titleView = v.findViewById(R.id.Title_CenterText);
        staModeView = v.findViewById(R.id.wifi_set);
        camConfigView = v.findViewById(R.id.cam_set);

        camTab = v.findViewById(R.id.bt_set_cam);
        camTab.setOnClickListener(this::onCamTabClick);

        wifiTab = v.findViewById(R.id.bt_set_wifi);
        // INVISIBLE rather than GONE, so the tab still takes its space and the camera tab keeps
        // its place.
        wifiTab.setVisibility(config.isSupportSta() ? View.VISIBLE : View.INVISIBLE);
        wifiTab.setOnClickListener(this::onWifiTabClick);

        // Only the camera panel receives the item here.
        camConfigView.setItem(config);

        leftButton.setOnClickListener(this::onLeftButtonClick);
        rightButton.setOnClickListener(this::onRightButtonClick);
    }

    private void onCamTabClick(View btn)
    {
        showPanel(camTab, camConfigView);
    }

    private void onWifiTabClick(View btn)
    {
        showPanel(wifiTab, staModeView);
    }

    private void onLeftButtonClick(View btn)
    {
        // Cancel does nothing while the shown panel reports unsaved edits. Otherwise the snapshot
        // is copied back before the listener runs, so the listener sees the restored item.
        if (!currentPanel.isDirty()) {
            config.copyFrom(configBackup);
            releaseAndNotify(getDialog());
            dismiss();
        }
    }

    private void onRightButtonClick(View btn)
    {
        // OK closes only when the shown panel reports no errors, and keeps the item as edited.
        if (!currentPanel.hasErrors()) {
            releaseAndNotify(getDialog());
            dismiss();
        }
    }

    /**
     * The back key and a touch outside close the dialog without its buttons. The timer is stopped
     * and the listener told here, as the buttons do; the edits are kept.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        releaseAndNotify(dialog);
        super.onCancel(dialog);
    }

    /**
     * Stops the Wi-Fi timer and tells the listener that the dialog closes.
     */
    private void releaseAndNotify(DialogInterface dialog)
    {
        staModeView.release();
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume()
    {
        Dialog dialog = getDialog();
        // Throws if the fragment runs without a dialog, since its window is needed below.
        Objects.requireNonNull(dialog);
        // The window size comes from resource dimensions: their sum is scaled by 1.5 for width and
        // 1.2 for height. For example, with network_btn_size 40, icon_size 48, marginLarge 16,
        // marginSmall 8 and icon_gap 10 pixels, the sum is 40+48+160+3+16+8+10=285, giving 427 by
        // 342.
        WindowManager.LayoutParams wmp = dialog.getWindow().getAttributes();
        int wifiSize = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        int camBtnWidth = getResources().getDimensionPixelSize(R.dimen.icon_size);
        int wifiBtnWidth = getResources().getDimensionPixelSize(R.dimen.network_btn_size);

        int count = 4;

        int viewGap = 3;
        int marginLarge = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
        int marginSmall = getResources().getDimensionPixelSize(R.dimen.popWindow_marginSmall);
        int btnGap = getResources().getDimensionPixelSize(R.dimen.icon_gap);

        double btnWidth = wifiSize + camBtnWidth + wifiBtnWidth * count + viewGap + marginLarge + marginSmall + btnGap;

        wmp.width = (int)(btnWidth * 1.5);
        wmp.height = (int)(btnWidth * 1.2);
        getDialog().getWindow().setAttributes(wmp);

        // Selects the camera tab on every resume. If the Wi-Fi tab was shown, this switches back
        // to the camera panel; otherwise showPanel returns at once.
        camTab.callOnClick();

        super.onResume();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        dismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.lyt_setting, container, false);
        // Drops the dialog's own title bar, so the layout's title row is the only header.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Binding needs the inflated view, so it runs before the view is returned.
        bindViews(view);
        return view;
    }

}
