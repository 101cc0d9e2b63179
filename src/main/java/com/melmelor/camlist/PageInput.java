/*
 * Provides a form for a Wi-Fi network name and password, built from the lyt_addwifi layout. The
 * SSID lives either in an editable field or in a fixed, read-only text view. The styled attribute
 * chooses the mode at construction, and setFixedSSID can switch to fixed mode later. getSSID reads
 * whichever view the current mode uses. A button toggles between showing the password as plain
 * text and masking it.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.toupview.AttrIds;

public class PageInput extends FrameLayout {

    private final EditText ssidInput;
    private final EditText passwordInput;
    private final TextView ssidText;

    /**
     * Once true it is never set back to false, so a form switched to fixed mode stays fixed.
     */
    private boolean fixedSsid;

    public PageInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    public PageInput(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.lyt_addwifi, this, true);

        ssidInput = root.findViewById(R.id.input_ssid);
        passwordInput = root.findViewById(R.id.input_password);
        ssidText = root.findViewById(R.id.text_ssid);
        ImageButton btnShowPwd = root.findViewById(R.id.btn_showpassword);

        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.attrsPageInput);
        // Index 0 of attrsPageInput selects fixed mode, which defaults to false.
        fixedSsid = attributes.getBoolean(0, false);
        attributes.recycle();

        if (fixedSsid) {
            ssidText.setVisibility(VISIBLE);
            ssidInput.setVisibility(GONE);
            ssidText.setOnTouchListener((v, event) -> onSsidTouch(v, event));
        } else {
            ssidText.setVisibility(GONE);
            ssidInput.setVisibility(VISIBLE);
        }

        btnShowPwd.setOnClickListener((v) -> onTogglePassword(v));
    }

    /**
     * Turns on marquee scrolling while the text is pressed, so a long network name can be read,
     * and turns it off on release. Returning false lets the touch continue to other handlers.
     */
    private boolean onSsidTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ssidText.requestFocus();
                ssidText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;
            case MotionEvent.ACTION_UP:
                ssidText.clearFocus();
                ssidText.setEllipsize(null);
                break;
        }
        return false;
    }

    private void onTogglePassword(View v) {
        // The button's activated state is the toggle: activated shows plain text, otherwise the
        // password variation masks it.
        v.setActivated(!v.isActivated());
        passwordInput.setInputType(v.isActivated() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Puts the cursor back at the end of the text after the input type changes.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }

    public String getSSID() {
        return fixedSsid ? ssidText.getText().toString() : ssidInput.getText().toString();
    }

    /**
     * Switches to fixed mode if needed and clears the password, so text typed for an earlier
     * network is not kept for the new one.
     */
    public void setFixedSSID(String ssid) {
        if (!fixedSsid) {
            fixedSsid = true;
            ssidInput.setVisibility(GONE);
            ssidText.setVisibility(VISIBLE);
        }
        ssidText.setText(ssid);
        passwordInput.setText("");
    }
}
