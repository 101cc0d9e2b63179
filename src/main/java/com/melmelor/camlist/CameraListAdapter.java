/*
 * Binds the shared camera list to square grid cells and turns taps into Handler messages instead
 * of calling the host directly. getView sizes each cell from itemSize and itemMargin, which the
 * owner sets before the grid draws. It then shows either the thumbnail layout or the name-only
 * text, depending on the item's preview flag. Each cell posts what 0 on touch down and up, and
 * what ITEM_SELECT or ITEM_SETTINGS with the position in arg1 on a click. The items list is held
 * by reference, so the owner edits it and then calls notifyDataSetChanged.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bms.bmspix.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 摄像头列表适配器
 * 适用于相机列表的网格显示，支持预览、设置按钮等交互。
 */
public class CameraListAdapter extends BaseAdapter {

    // 相机项点击操作类型常量
    public static final int ITEM_SETTINGS = 1; // 设置按钮点击
    /**
     * Both action codes differ from 0, which the touch listener uses, so one Handler can tell the
     * three message kinds apart by what alone.
     */
    public static final int ITEM_SELECT = 2;  // 相机项点击（选择）

    // 相机项数据列表
    private final ArrayList<CameraItem> items;

    // 布局填充器，用于加载 item 视图
    private final LayoutInflater inflater;

    // 当前项的尺寸
    private int itemSize;

    // 项间距
    private int itemMargin;

    // 消息 Handler
    private final Handler handler;

    // 点击事件是否允许（防止频繁点击）
    private boolean clickEnabled = true;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param items    相机数据列表
     * @param handler  消息处理 Handler
     */
    CameraListAdapter(Context context, ArrayList<CameraItem> items, Handler handler) {
        inflater = LayoutInflater.from(context);
        // The owner's list is kept by reference, so its later edits show here after
        // notifyDataSetChanged.
        this.items = items;
        this.handler = handler;

        // 获取默认的相机项尺寸
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.camera_width);
    }

    /**
     * 设置项尺寸
     *
     * @param itemSize 像素尺寸
     */
    public void setItemSize(int itemSize) {
        // getView reads this on every bind, so a new size reaches only cells bound after the
        // change.
        this.itemSize = itemSize;
    }

    /**
     * 设置项间距
     *
     * @param itemMargin 像素间距
     */
    public void setItemMargin(int itemMargin) {
        // Used as the top and bottom margin only; the left and right margins stay 0.
        this.itemMargin = itemMargin;
    }

    /**
     * 获取项数量
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * 获取指定位置的项
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * 获取项 id
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }

    /**
     * 获取项视图
     *
     * @param position   位置
     * @param convertView 视图缓存
     * @param parent      父容器
     * @return 视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 视图容器与控件缓存，优化性能
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_items, null);
            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(R.id.txt_camName);
            holder.previewImage = convertView.findViewById(R.id.img_camPre);
            holder.noPreviewName = convertView.findViewById(R.id.nopreview_camName);
            holder.previewLayout = convertView.findViewById(R.id.preview_layout);
            holder.settingsButton = convertView.findViewById(R.id.btn_setsta);
            holder.itemView = convertView.findViewById(R.id.camera_item);
            // The holder rides on the view's tag, so recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置项布局参数（宽高及间距）
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemView.getLayoutParams();
        // The cast on the line above holds only while camera_item sits in a RelativeLayout; width
        // and height both take itemSize, so every cell is square.
        layoutParams.width = layoutParams.height = itemSize;
        layoutParams.setMargins(0, itemMargin, 0, itemMargin);
        holder.itemView.setLayoutParams(layoutParams);

        // 获取当前相机项数据
        CameraItem item = items.get(position);

        // 控制设置按钮是否可见
        // 只在相机可用且不是 USB 相机时显示设置按钮
        if (item.isEnabled() && !item.isUsbCamera()) {
            holder.settingsButton.setVisibility(View.VISIBLE);
            // A new listener is set on each bind because a recycled view would otherwise still
            // carry the position of its previous item.
            holder.settingsButton.setOnClickListener(new ItemClickListener(ITEM_SETTINGS, position));
        } else {
            // GONE, not INVISIBLE, so disabled and USB entries reserve no room for the button.
            holder.settingsButton.setVisibility(View.GONE);
        }

        // 是否支持预览
        if (item.isSupportPreview()) {
            holder.previewLayout.setVisibility(View.VISIBLE);
            holder.noPreviewName.setVisibility(View.GONE);
            holder.nameText.setText(item.getName());
            // The thumbnail can be null until the owner stores one from a preview.
            holder.previewImage.setImageBitmap(item.getThumbnail());
        } else {
            holder.previewLayout.setVisibility(View.GONE);
            holder.noPreviewName.setText(item.getName());
            holder.noPreviewName.setVisibility(View.VISIBLE);
        }

        // 设置相机项点击事件
        convertView.setOnClickListener(new ItemClickListener(ITEM_SELECT, position));

        // 设置触摸事件，通知上层按下/抬起动作
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch messages use what 0, with arg1 0 on down and 1 on up or cancel. The fragment pauses
                // preview rotation while the finger is down.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下
                        Message downMessage = handler.obtainMessage();
                        downMessage.what = 0;
                        downMessage.arg1 = 0;
                        handler.sendMessage(downMessage);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 抬起
                        Message upMessage = handler.obtainMessage();
                        upMessage.what = 0;
                        upMessage.arg1 = 1;
                        handler.sendMessage(upMessage);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // after ACTION_UP.
                return false;
            }
        });

        return convertView;
    }

    /**
     * 相机项点击事件监听器
     */
    private class ItemClickListener implements View.OnClickListener {
        private final int actionType;
        private final int position;

        private ItemClickListener(int actionType, int position) {
            this.actionType = actionType;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // 防止一定时间内重复点击
            if (!clickEnabled) {
                // The flag belongs to the adapter, so a tap on any cell or settings button inside
                // the 500 ms window is dropped.
                return;
            }
            clickEnabled = false;
            // A new Timer resets the flag 500 ms later on its own thread, which then ends.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    clickEnabled = true;
                    timer.cancel();
                }
            }, 500);

            // 通知上层点击事件
            Message message = handler.obtainMessage();
            // arg1 holds the list position, which the owner uses as an index into the same list it
            // passed in.
            message.what = actionType;
            message.arg1 = position;
            handler.sendMessage(message);
        }
    }

    /**
     * 视图缓存类，提升列表滚动性能
     */
    public static class ViewHolder {
        /**
         * Shown in the preview layout together with the thumbnail.
         */
        TextView nameText;
        /**
         * Shown alone when the item has no preview.
         */
        TextView noPreviewName;
        ImageView previewImage;
        LinearLayout previewLayout;
        /**
         * Settings button, visible only for enabled, non-USB items.
         */
        View settingsButton;
        /**
         * Inner view whose layout params set the cell size and margins.
         */
        View itemView;
    }
}
