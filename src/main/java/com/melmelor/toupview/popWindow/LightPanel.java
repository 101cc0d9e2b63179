/*
 * Selects one of three light-source modes, shown by a check mark per row: lightMode 0 marks AC60,
 * 1 marks AC50 and 2 marks DC. A click on a row whose mark is hidden sets lightMode, writes it to
 * tpLib under key 18 and calls onPanelInit to redraw the marks from lightMode. Handler messages
 * 1399, 1400 and 1401 set modes 0, 1 and 2 from outside and move the mark; other codes just
 * redraw. The handler is built once and put back into the shared handler field on each attach.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bms.bmspix.R;

public class LightPanel extends BasePanelFragment {
    private View rootView;
    private LinearLayout ac50Layout, ac60Layout, dcLayout;
    private ImageButton ac50Check, ac60Check, dcCheck;
    private TextView ac60Label, ac50Label, dcLabel;

    private void onAc50Click(View v) {
        // A visible mark means this mode is already selected, so the click writes nothing.
        if (ac50Check.getVisibility() == View.VISIBLE)
            return;
        lightMode = 1;
        tpLib.SetValue(18, lightMode);
        onPanelInit();
    }

    private void onAc60Click(View v) {
        if (ac60Check.getVisibility() == View.VISIBLE)
            return;
        lightMode = 0;
        tpLib.SetValue(18, lightMode);
        onPanelInit();
    }

    private void onDcClick(View v) {
        if (dcCheck.getVisibility() == View.VISIBLE)
            return;
        lightMode = 2;
        tpLib.SetValue(18, lightMode);
        onPanelInit();
    }

    /**
     * Kept per instance so initHandler builds the Handler once and later calls reuse it.
     */
    private Handler uiHandler = null;
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        if (uiHandler != null) {
            handler = uiHandler;
            return;
        }
        handler = uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // All marks are hidden first so at most one shows after any message.
                ac60Check.setVisibility(View.INVISIBLE);

                ac50Check.setVisibility(View.INVISIBLE);

                dcCheck.setVisibility(View.INVISIBLE);
                switch(msg.what) {
                    case 1399:
                        ac60Check.setVisibility(View.VISIBLE);
                        lightMode = 0;
                        break;
                    case 1400:
                        ac50Check.setVisibility(View.VISIBLE);
                        lightMode = 1;
                        break;
                    case 1401:
                        dcCheck.setVisibility(View.VISIBLE);
                        lightMode = 2;
                        break;
                    // Unknown codes redraw from lightMode as it stands.
                    default:
                        onPanelInit();
                        break;
                }
            }
        };
    }

    private void bindClickListeners() {
        ac50Layout.setOnClickListener(v -> onAc50Click(v));
        ac60Layout.setOnClickListener(v -> onAc60Click(v));
        dcLayout.setOnClickListener(v -> onDcClick(v));
    }

    @Override
    public void onPanelInit() {
        dcCheck.setVisibility(View.INVISIBLE);
        ac50Check.setVisibility(View.INVISIBLE);
        ac60Check.setVisibility(View.INVISIBLE);

        if (isTpLibAlive()) {
            // show the check mark of the current light source
            ImageButton target = null;
            // A lightMode outside 0 to 2 leaves target null, so no mark shows.
            switch (lightMode) {
                case 0:
                    target = ac60Check;
                    break;
                case 1:
                    target = ac50Check;
                    break;
                case 2:
                    target = dcCheck;
                    break;
            }
            if (null != target)
                target.setVisibility(View.VISIBLE);
        } else {
            // Without a live tpLib all rows are disabled, so no click writes key 18.
            ac60Layout.setEnabled(false);
            ac50Layout.setEnabled(false);
            dcLayout.setEnabled(false);
        }
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        // Labels are re-read so a configuration change shows the current strings.
        ac60Label.setText(R.string.str_lbl_ac60);
        ac50Label.setText(R.string.str_lbl_ac50);
        dcLabel.setText(R.string.str_lbl_dc);
    }

    @Override
    protected void onPanelAttach() {
        // Reinstalls this panel's handler into the shared field whenever the panel attaches.
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_light, container, false);
        ac50Layout = rootView.findViewById(R.id.btn_AC50);
        ac60Layout = rootView.findViewById(R.id.btn_AC60);
        dcLayout = rootView.findViewById(R.id.btn_DC);

        ac50Check = rootView.findViewById(R.id.check_ac50);
        ac60Check = rootView.findViewById(R.id.check_ac60);
        dcCheck = rootView.findViewById(R.id.check_dc);

        ac50Label = rootView.findViewById(R.id.text_ac50);
        ac60Label = rootView.findViewById(R.id.text_ac60);
        dcLabel = rootView.findViewById(R.id.text_dc);

        // Marks are drawn before the handler and click listeners exist, so the first draw uses
        // lightMode as inherited.
        onPanelInit();
        initHandler();
        bindClickListeners();
        return rootView;
    }
}
