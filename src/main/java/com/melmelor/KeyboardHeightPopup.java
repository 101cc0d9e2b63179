/*
 * Measures the soft keyboard's height with a popup window that is zero pixels wide and full
 * height, laid over the activity's content view. The window is set to resize for the input method,
 * so its visible frame shrinks when the keyboard opens. On each layout pass of the popup's view,
 * it subtracts the visible frame's bottom from the content view's bottom on screen and hands the
 * result to the current listener. Callers must call show() once the content view is attached to a
 * window; hide() dismisses the popup.
 */
package com.melmelor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bms.bmspix.R;

public class KeyboardHeightPopup extends PopupWindow {

    public interface KeyboardHeightListener {
        void onHeightChanged(int height);
    }

    private final View popupView;
    private final View contentView;

    private int keyboardHeight;
    private int contentHeight;

    private KeyboardHeightListener listener;

    public KeyboardHeightPopup(Activity activity) {
        super(activity);
        // ADJUST_RESIZE makes the popup's window shrink above the keyboard, which is what exposes
        // the keyboard edge in its visible frame. ALWAYS_HIDDEN stops the popup from bringing the
        // keyboard up itself.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//顶起布局
        // INPUT_METHOD_NEEDED lets the popup sit alongside the input method and be resized by it,
        // instead of being laid over it.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.popupView = activity.getLayoutInflater().inflate(R.layout.keyboardheight_ppwindow, null, false);
        this.contentView = activity.findViewById(android.R.id.content);
        setContentView(popupView);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A width of zero keeps the measuring window from covering anything on screen, while
        // MATCH_PARENT height lets it follow the keyboard edge.
        setWidth(0);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView == null) return;

                contentHeight = contentView.getHeight();//这个contentView是父布局的
                Rect rect = new Rect();
                popupView.getWindowVisibleDisplayFrame(rect);
                // Both bottoms are screen coordinates: content ending at 2000px with visible bottom
                // 1200px gives 800. The value is passed on without clamping.
                int[] location = new int[2];
                contentView.getLocationOnScreen(location);
                // The result is positive while the keyboard overlaps the content and near zero
                // when it is closed. It is reported on every layout pass without comparing it to
                // the last value, so listeners can receive the same height repeatedly.
                keyboardHeight = location[1] + contentHeight - rect.bottom;

                if (listener != null) {
                    listener.onHeightChanged(keyboardHeight);
                }
            }
        });
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    public void show() {
        // A popup can only be shown once the anchor view has a window token. Before attachment the
        // call does nothing, and repeated calls while the popup is already showing are also
        // ignored.
        if (!isShowing() && contentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void hide() {
        // The listener stays registered after dismissal until clearListener is called.
        dismiss();
    }
}
