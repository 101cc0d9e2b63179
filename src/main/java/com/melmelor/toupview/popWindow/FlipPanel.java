/*
 * Lets the user toggle horizontal and vertical image flip, each a clickable row holding a
 * checkbox. A row click inverts what its box shows, stores the result in hFlipParam or vFlipParam,
 * writes it to tpLib under key 20 or 19, then updates the box and tells the listener which row
 * changed. Handler messages 1413 and 1414 re-apply the stored param value to the matching box and
 * notify the same way, so changes made elsewhere reach the view. onCreateView must find the views
 * before bindClickListeners and onPanelInit touch them.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bms.bmspix.R;

public class FlipPanel extends BasePanelFragment {
    /**
     * Receives 0 for horizontal or 1 for vertical after every click or handler update on that row,
     * even when the box did not change.
     */
    public interface Listener { void onSelected(int pos); }

    private CheckBox horizontalBox, verticalBox;
    private ViewGroup horizontalRow, verticalRow;
    private TextView horizontalLabel, verticalLabel;
    /**
     * These mirror what each box shows; setCheckState compares against them, so a repeated request
     * leaves the box untouched.
     */
    private boolean verticalChecked = false, horizontalChecked = false;
    private Listener listener = null;

    private void onRowClick(View v) {
        int id = v.getId();
        int chooseId = 0, newState = 0;

        if (R.id.linear_horizontal == id) {
            // The new state is the inverse of the box: a checked box gives 0 and an unchecked one
            // gives 1.
            newState = horizontalBox.isChecked() ? 0 : 1;
            hFlipParam.curValue = newState;
            tpLib.SetValue(20, hFlipParam.curValue);
            chooseId = 0;
        } else if (R.id.linear_vertical == id) {
            newState = verticalBox.isChecked() ? 0 : 1;
            vFlipParam.curValue = newState;
            tpLib.SetValue(19, vFlipParam.curValue);
            chooseId = 1;
        }

        // Runs after the tpLib write so the box and its cached flag follow the stored value.
        setCheckState(chooseId, newState == 1);
        notifyListener(chooseId);
    }

    private void notifyListener(int pos) {
        if (null != listener)
            listener.onSelected(pos);
    }

    // which: 0 = horizontal, 1 = vertical
    private void setCheckState(int which, boolean checked) {
        // This is gated on the cached flag, not the box, so the boxes change only through here.
        if (which == 0) {
            if (checked != horizontalChecked) {
                horizontalChecked = checked;
                horizontalBox.setChecked(horizontalChecked);
            }
        } else if (which == 1) {
            if (checked != verticalChecked) {
                verticalChecked = checked;
                verticalBox.setChecked(verticalChecked);
            }
        }
    }

    @Override
    public void onPanelInit() {
        // With tpLib alive each row follows its own param's able flag (20 horizontal, 19 vertical).
        if (isTpLibAlive() && (vFlipParam.able || hFlipParam.able)) {
            horizontalRow.setEnabled(hFlipParam.able);
            setCheckState(0, hFlipParam.curValue == 1);
            verticalRow.setEnabled(vFlipParam.able);
            setCheckState(1, vFlipParam.curValue == 1);
        } else {
            // Without a live tpLib, or with neither param able, both boxes are cleared and both
            // rows disabled, so taps do not reach onRowClick.
            setCheckState(1, false);
            setCheckState(0, false);
            horizontalRow.setEnabled(false);
            verticalRow.setEnabled(false);
        }
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        // Labels are re-read from resources so a configuration change shows the current strings.
        horizontalLabel.setText(R.string.str_lbl_horizontal);
        verticalLabel.setText(R.string.str_lbl_vertical);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    @SuppressLint("HandlerLeak")
    public void initHandler() {
        // The no-argument Handler binds to the calling thread's looper, and each call here
        // replaces the shared handler field with a new instance.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1413:
                        // These messages carry no data; the box takes its state from hFlipParam as
                        // it stands.
                        setCheckState(0, hFlipParam.curValue == 1);
                        notifyListener(0);
                        break;
                    case 1414:
                        setCheckState(1, vFlipParam.curValue == 1);
                        notifyListener(1);
                        break;
                }
            }
        };
    }

    @Override
    protected void onPanelAttach() {
        super.onPanelAttach();
        initHandler();
    }

    public void bindClickListeners() {
        // One listener serves both rows; onRowClick tells them apart by view id.
        View.OnClickListener listener = v -> { onRowClick(v); };
        horizontalRow.setOnClickListener(listener);
        verticalRow.setOnClickListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.panel_flip, container, false);
        horizontalBox = layout.findViewById(R.id.cb_horizontal);
        verticalBox   = layout.findViewById(R.id.cb_vertical);
        horizontalRow = layout.findViewById(R.id.linear_horizontal);
        verticalRow   = layout.findViewById(R.id.linear_vertical);
        horizontalLabel = layout.findViewById(R.id.text_hflip);
        verticalLabel = layout.findViewById(R.id.text_vflip);

        bindClickListeners();
        initHandler();
        // Runs after the views are found so it can set row and box state from the params.
        onPanelInit();

        return layout;
    }
}
