/*
 * Vertical wheel of six items that the user drags or taps to pick one panel. Dragging moves the
 * view's own scroll position, and each change runs updateItemPositions, which gives every item its
 * distance from the view's center so it can resize. On release the wheel snaps to the nearest item
 * through the Scroller, stepped in computeScroll. A change of selection is posted to the Handler
 * as a Message whose data holds panel_index and selected.
 */
package com.melmelor.toupview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.bms.bmspix.R;

public class PanelPicker extends FrameLayout {
    private final View container;
    private LinearLayout itemBar;

    private PanelPickerItem wbItem;
    private PanelPickerItem expItem;
    private PanelPickerItem colorItem;
    private PanelPickerItem miscItem;
    private PanelPickerItem powerItem;
    private PanelPickerItem flipItem;

    private final Scroller scroller;
    private final float touchSlop;

    /**
     * The view's vertical center in its own coordinates; 0 until the first measure.
     */
    private int halfHeight = 0;
    private int itemSize = 0;
    /**
     * scrollY at which item 0's center sits on the view's center; item i is centered at scrollBase
     * + i * itemSize.
     */
    private int scrollBase;
    private boolean laidOut = false;
    /**
     * Screen y of the last finger position that moved the wheel, and of the touch-down; both are
     * set at ACTION_DOWN in onInterceptTouchEvent.
     */
    private float lastY;
    private float downY;
    private Handler handler = null;
    /**
     * Index of the activated item, or -1 when none is active.
     */
    private int activeIndex = -1;
    /**
     * A tap toggles the item's activated state and reports the new state; a newly active item
     * replaces the previous one, and the wheel scrolls to the tapped item either way.
     */
    private final OnClickListener itemClickListener = new OnClickListener() {
        public void onClick(final View view) {
            final boolean selected = !view.isActivated();
            view.setActivated(selected);
            final boolean active = view.isActivated();
            int index = -1;
            final int id = view.getId();
            if (R.id.panelPickerView_wb == id) {
                index = 0;
            } else if (R.id.panelPickerView_exp == id) {
                index = 1;
            } else if (R.id.panelPickerView_color == id) {
                index = 2;
            } else if (R.id.panelPickerView_misc == id) {
                index = 3;
            } else if (R.id.panelPickerView_power == id) {
                index = 4;
            } else if (R.id.panelPickerView_flip == id) {
                index = 5;
            }
            if (null != handler) {
                final Message msg = new Message();
                final Bundle b = new Bundle();
                b.putInt("panel_index", index);
                b.putBoolean("selected", active);
                msg.setData(b);
                handler.sendMessage(msg);
            }
            if (active) {
                clearActivation();
                activeIndex = index;
            } else {
                activeIndex = -1;
            }
            scrollToItem(index);
        }
    };

    public PanelPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PanelPicker(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        container = LayoutInflater.from(context).inflate(R.layout.lyt_panelpciker, this, true);
        scroller = new Scroller(context);
        // Provisional value; onMeasure replaces it with the first item's measured height.
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        // Must run before setupClickListeners, which reads the fields set here.
        findItems();
        setupClickListeners();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int getSnapIndex() {
        // Rounds the scrolled distance from item 0 to the nearest whole item, then clamps to 0..5;
        // e.g. itemSize 100, scrollBase -250, scrollY -120 gives 1.3 + 0.5, truncated to 1.
        int index = (int) (1.0 * (getScrollY() - scrollBase) / itemSize + 0.5);
        if (index < 0)
            index = 0;
        if (index > 5)
            index = 5;
        return index;
    }

    private void findItems() {
        wbItem = container.findViewById(R.id.panelPickerView_wb);
        expItem = container.findViewById(R.id.panelPickerView_exp);
        colorItem = container.findViewById(R.id.panelPickerView_color);
        miscItem = container.findViewById(R.id.panelPickerView_misc);
        powerItem = container.findViewById(R.id.panelPickerView_power);
        flipItem = container.findViewById(R.id.panelPickerView_flip);
        itemBar = container.findViewById(R.id.panel_bar);
    }

    /**
     * Returns null for any index outside 0..5.
     */
    private PanelPickerItem getItem(final int index) {
        PanelPickerItem item = null;
        switch (index) {
            case 0:
                item = wbItem;
                break;
            case 1:
                item = expItem;
                break;
            case 2:
                item = colorItem;
                break;
            case 3:
                item = miscItem;
                break;
            case 4:
                item = powerItem;
                break;
            case 5:
                item = flipItem;
                break;
            default:
                break;
        }
        return item;
    }

    private void resetScroll() {
        scrollTo(0, scrollBase);
        updateItemPositions();
    }

    private void setupClickListeners() {
        for (int i = 0; i < 6; i++) {
            final PanelPickerItem item = getItem(i);
            item.setOnClickListener(itemClickListener);
        }
    }

    private void updateItemPositions() {
        // addition is an item's center in view coordinates: item i sits at itemSize/2 + i*itemSize
        // in the bar, moved up by scrollY; minus halfHeight it becomes the signed distance from
        // the view center. E.g. itemSize 100, halfHeight 300, scrollY -250 gives 0 for item 0 and
        // 100 for item 1.
        int addition = itemSize / 2 - getScrollY();
        for (int i = 0; i < 6; i++) {
            final int delta = addition - halfHeight;
            final PanelPickerItem item = getItem(i);
            item.updateSize(delta);
            addition += itemSize;
        }
        // Besides redrawing, this schedules the draw pass whose computeScroll steps an animation
        // begun by scrollToItem.
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            updateItemPositions();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A non-clickable picker refuses the whole gesture, so neither it nor its items get any
        // touch.
        if (!isClickable()) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    public void clearActivation() {
        // Only deactivates the item; no Message is sent here.
        if (-1 != activeIndex) {
            final PanelPickerItem item = getItem(activeIndex);
            item.setActivated(false);
        }
        activeIndex = -1;
    }

    public void scrollToItem(int index) {
        // Target is the scrollY that centers item index; the Scroller animates from the current
        // scrollY across the difference.
        final int y = scrollBase + itemSize * index;
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY());
        updateItemPositions();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean intercepted = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float dy = Math.abs(event.getRawY() - downY);
                // Once the finger has moved further than the touch slop from where it went down,
                // the gesture is taken from the child item, so a drag scrolls the wheel instead of
                // clicking an item.
                if (dy > touchSlop) {
                    intercepted = true;
                }
                break;
            default:
                break;
        }
        return intercepted ? true : super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bar is placed at the top, full width and exactly six items tall, whatever size the
        // superclass gave it; scrolling moves it through the view.
        itemBar.layout(0, 0, getMeasuredWidth(), itemSize * 6);
        // Only the first layout centers item 0; later layouts keep the user's position.
        if (!laidOut) {
            resetScroll();
            laidOut = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before the first layout each item is measured with no size limit, so the first item's
        // natural height becomes itemSize; e.g. item 100 and view height 600 give halfHeight 300
        // and scrollBase -250. Later measures keep these values.
        if (!laidOut) {
            for (int i = 0; i < itemBar.getChildCount(); i++) {
                View child = itemBar.getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.UNSPECIFIED));
            }
            itemSize = wbItem.getMeasuredHeight();
            halfHeight = getMeasuredHeight() / 2;
            scrollBase = itemSize / 2 - halfHeight;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        int index = -1;
        boolean handled = false;
        int dy = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Claiming a down that no item took keeps the rest of that gesture coming here.
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                index = getSnapIndex();
                // A message goes out only when the snapped item differs from the active one;
                // releasing on the active item just re-centers it.
                if (activeIndex != index) {
                    clearActivation();
                    activeIndex = index;
                    if (null != handler) {
                        final Message msg = new Message();
                        final Bundle b = new Bundle();
                        b.putInt("panel_index", index);
                        b.putBoolean("selected", true);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                    final PanelPickerItem item = getItem(index);
                    item.setActivated(true);
                }
                scrollToItem(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive dy, which raises scrollY and brings later
                // items toward the center.
                dy = (int) (lastY - event.getRawY());
                // lastY only advances after a scroll, so moves under one pixel wait until they add
                // up to one.
                if (Math.abs(dy) >= 1) {
                    scrollBy(0, dy);
                    lastY = event.getRawY();
                    updateItemPositions();
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled ? true : super.onTouchEvent(event);
    }

    public void setHandler(Handler h) {
        handler = h;
    }

}
