/*
 * Popup in which the user types a camera's IP address on a numeric keypad, optionally followed by
 * a /24 or /32 suffix, and submits it to TpLib. Key presses build up a StringBuffer that is
 * mirrored in the address view. Pressing the dot key twice in a row turns the dot into a slash. On
 * confirm, the text is validated and packed into a long, then passed to AddIp. A camera callback
 * is then installed, and a 5-second timer checks whether it reported a camera: if so the popup
 * closes, otherwise a not-found alert appears.
 */
package com.melmelor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.TpLib;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 输入IP地址添加相机的界面
 */
public class AddCameraPopup extends PopupWindow {
    private final Context context;
    private final View rootView;
    private Button cancelButton;
    private Button confirmButton;
    private ProgressBar progressBar;
    private TpLib tpLib;
    /**
     * The text typed so far. Every change to it is followed by refreshInput, so the view always
     * shows the same text.
     */
    private final StringBuffer input = new StringBuffer();
    private TextView ipAddressView = null;
    private NumericKeypadView keyboard;
    /**
     * Set by the camera callback and read by the timer task when it fires.
     */
    private boolean foundCamera = false;
    /**
     * True right after a dot was typed, so the next dot press becomes a slash.
     */
    private boolean dotPressed = false;

    public AddCameraPopup(Context context, int widthPx, int heightPx) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.lyt_addcamera, null, false);
        setContentView(rootView);
        setHeight(heightPx);
        setWidth(widthPx);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        initViews();
        bindListeners();
    }

    private void initViews() {
        tpLib = TpLib.getInstance();
        TextView title = rootView.findViewById(R.id.Title_CenterText);
        title.setText(context.getResources().getString(R.string.str_addcamera));

        cancelButton = rootView.findViewById(R.id.Title_LeftBtn);
        cancelButton.setText(context.getResources().getString(R.string.str_btn_cancel));
        confirmButton = rootView.findViewById(R.id.Title_RightBtn);
        confirmButton.setText(context.getResources().getString(R.string.str_title_add));

        ipAddressView = rootView.findViewById(R.id.tv_ipaddress);
        keyboard = rootView.findViewById(R.id.keyboard);
        progressBar = rootView.findViewById(R.id.ProgressBar);
        refreshInput();
    }

    @SuppressLint("HandlerLeak")
    private void submitIp() {
        if (input.length() == 0) {
            MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
            return;
        }

        // Parses the displayed text, which refreshInput keeps equal to input.
        CharSequence text = ipAddressView.getText();
        String[] split = text.toString().split("/");
        if (split == null || split.length > 2) {
            MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
            return;
        }

        // Split also drops a trailing empty part, so "1.2.3." yields three parts and is rejected.
        // "1..2.3" yields an empty part, which fails parseInt further down.
        String[] octets = split[0].split("\\.");
        if (octets.length != 4) {
            MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Without a suffix the address is treated as a single host, /32.
        int mask = 32;
        if (split.length == 2) {
            try {
                mask = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
                return;
            }
        }

        if (mask != 32 && mask != 24) {
            MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
            return;
        }

        long clientIp = 0;
        for (int i = 0; i < 4; i++) {
            try {
                int octet = Integer.parseInt(octets[i]);
                if (octet < 0 || octet > 255) {
                    MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
                    return;
                }

                clientIp = (clientIp << 8) + octet;
            } catch (NumberFormatException e) {
                MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_format, null);
                return;
            }
        }

        // When AddIp returns false, the not-found alert is shown and no search starts.
        if (!tpLib.AddIp(clientIp, mask)) {
            MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_notfound, null);
            return;
        }

        // Confirm stays disabled and the spinner stays visible until the timer's message is
        // handled, which blocks a second overlapping submit.
        confirmButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        tpLib.setCamCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only message code 1411 counts as a found camera; all other messages are ignored.
                if (msg.what == 1411)
                    foundCamera = true;
            }
        });

        // This handler is created on the thread that runs submitIp, so the timer's message, posted
        // from the Timer thread, updates the views back on that thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressBar.setVisibility(View.INVISIBLE);
                confirmButton.setEnabled(true);
                if (msg.what == 1) {
                    dismiss();
                }
                else if (msg.what == 2){
                    MainActivity.showAlertDialog(((MainActivity)context), R.string.str_error_notfound, null);
                }
            }
        };

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                // what = 1 closes the popup; what = 2 shows the not-found alert.
                message.what = foundCamera ? 1 : 2;
                handler.sendMessage(message);
            }
        };
        // Clears any result left over from an earlier submit before the new wait begins.
        foundCamera = false;
        // A single check after 5000 ms, on a new Timer for each submit. Messages that arrive later
        // do not change the outcome.
        new Timer().schedule(task, 5000);
    }

    private void onClick(View view) {
        int id = view.getId();
        if (R.id.Title_RightBtn == id) {
            submitIp();
        }
        else if (R.id.Title_LeftBtn == id) {
            dismiss();
        }
    }

    private final View.OnClickListener clickListener = this::onClick;

    private final NumericKeypadView.KeyListener keyListener = new NumericKeypadView.KeyListener() {
        @Override
        public void onKey(String key) {
            // Example: keys 1, DOT, DOT, 2 give "1.", then "1" plus "/", then "1/2". A third DOT
            // in a row starts over and appends ".".
            if (key.equals("DOT")) {
                if (dotPressed) {
                    if(input.length() > 0) {
                        input.deleteCharAt(input.length() - 1);
                    }
                    dotPressed = false;
                    key = "/";
                }
                else {
                    dotPressed = true;
                    key = ".";
                }
            }
            else {
                dotPressed = false;
            }

            input.append(key);
            refreshInput();
        }

        @Override
        public void onSpecialKey() {
            // Backspace on empty input does nothing.
            if (input.length() == 0) return;

            // Clearing the flag means a dot typed after a backspace is a plain dot, not a slash.
            dotPressed = false;
            input.deleteCharAt(input.length() - 1);
            refreshInput();
        }
    };

    private void bindListeners() {
        //绑定监听事件
        keyboard.setKeyboardClickListener(keyListener);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    private void refreshInput() {
        ipAddressView.setText(input.toString());
    }
}
