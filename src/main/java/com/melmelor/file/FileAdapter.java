/*
 * Backs a grid of media items whose cells show a thumbnail, a name, a video badge, a selection
 * checkbox and a curtain over marked items. getView reuses cells through a holder and either shows
 * a bitmap from the in-memory LRU cache or starts a ThumbnailTask. That task checks a disk cache,
 * otherwise loads and scales the file, then fills both caches. Each ImageView's tag holds the task
 * loading into it, so a recycled cell's outdated task is cancelled or drops its result. The item
 * list and both caches are static and are replaced by each new adapter; the selection count is
 * stored here but updated by the caller.
 */
package com.melmelor.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.MyApp;
import com.melmelor.file.ImageStore.ImageItem;
import com.melmelor.file.ImageStore.MediaType;
import com.melmelor.util.MiscUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class FileAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Shared memory cache keyed by item name; its size unit is kilobytes, matching sizeOf below.
     */
    public static LruCache<String, Bitmap> thumbnailCache;

    private boolean  selectionMode = false;
    private int selectedCount;

    private int itemWidth = 0;
    /**
     * Same list object the caller passes in, so the caller's edits to that list show here once
     * notifyDataSetChanged is called.
     */
    public static LinkedList<ImageItem> items;
    public static BitmapDiskCache diskCache;

    // 构造函数
    FileAdapter(Context context, LinkedList<ImageItem> itemList) {
        items = itemList;
        inflater = LayoutInflater.from(context);
        // The budget is an eighth of the heap limit in KB: a 256 MB limit is 262144 KB, which
        // gives a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in KB so that entries count against the KB budget set above.
                if (bitmap != null)
                    return bitmap.getByteCount() / 1024;
                else
                    return 0;
            }
        };
        diskCache = new BitmapDiskCache(getCacheDir());
        selectedCount = 0;
    }

    private void cacheBitmap(String key, Bitmap thumbnail) {
        // LruCache rejects null values, hence the null check; an existing entry for the key is
        // kept, not replaced.
        if (getCachedBitmap(key) == null && thumbnail != null) {
            thumbnailCache.put(key, thumbnail);
        }
    }

    private Bitmap getCachedBitmap(String key) {
        return thumbnailCache.get(key);
    }

    private static class ViewHolder {
        CheckBox checkBox;
        ImageView thumbnail;
        ImageView videoIcon;
        TextView name;
        ImageView curtain;
    }

    // 获取指定 ImageView 对应的加载任务
    private ThumbnailTask getLoadingTask(ImageView imageView) {
        // The tag is only ever set to a ThumbnailTask or to null by this adapter, so the cast
        // holds; null means nothing is loading into the view.
        if (imageView != null) {
            return (ThumbnailTask) imageView.getTag();
        }
        return null;
    }

    /**
     * Creates the cache directory if it is absent; mkdir creates only the last path segment, and
     * its boolean result is not checked.
     */
    public static File getCacheDir() {
        File dir = MyApp.getCacheDirectory();
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Starts a new task unless the view's current task is already loading the same path. A task
     * whose path is still null has not reached doInBackground, so it counts as a different item
     * and is cancelled. Constructing the task clears the view's image before the tag is set.
     */
    private void loadThumbnail(ImageItem item, ImageView imageView) {
        ThumbnailTask oldTask = getLoadingTask(imageView);
        if (oldTask != null) {
            String oldPath = oldTask.getPath();
            if (oldPath == null || !oldPath.equals(item.getPath())) {
                oldTask.cancel(true);
                ThumbnailTask task = new ThumbnailTask(imageView);
                imageView.setTag(task);
                task.execute(item);
            }
        } else {
            ThumbnailTask task = new ThumbnailTask(imageView);
            imageView.setTag(task);
            task.execute(item);
        }
    }

    /**
     * The count is set by the caller through setSelectedCount; this class resets it only when
     * selection mode ends.
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // 获取指定位置的视图
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Newly inflated cells get a holder stored in their tag, so recycled cells skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.picview_items, null);

            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.grid_name);
            holder.thumbnail = convertView.findViewById(R.id.grid_img);
            holder.curtain = convertView.findViewById(R.id.curtain);

            holder.checkBox = convertView.findViewById(R.id.grid_check);
            holder.videoIcon = convertView.findViewById(R.id.icon_video);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (itemWidth > 0) {
            ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
            // Height is three quarters of the width: a 264 px cell gives 264*99/132 = 198 px. The
            // curtain gets the same params so it covers the thumbnail exactly.
            layoutParams.height = (itemWidth * 99) / 132;
            holder.thumbnail.setLayoutParams(layoutParams);
            holder.curtain.setLayoutParams(layoutParams);
        }

        ImageItem item = items.get(position);

        holder.checkBox.setChecked(item.isSelected());
        // Marked items keep their checked state but cannot be toggled; the curtain set below
        // covers them.
        holder.checkBox.setEnabled(!item.isMarked());
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);

        // The memory lookup uses the plain name, the same key that ThumbnailTask stores under.
        Bitmap thumbnail = getCachedBitmap(item.getName());
        if (thumbnail != null) {
            // A task still loading the cell's earlier item now finds no tag and drops its result.
            holder.thumbnail.setTag(null);
            holder.thumbnail.setImageBitmap(thumbnail);
        } else {
            loadThumbnail(item, holder.thumbnail);
        }
        holder.name.setText(item.getName());
        // Any type other than TYPE_IMAGE gets the video badge.
        holder.videoIcon.setVisibility(item.getType() == MediaType.TYPE_IMAGE ? View.INVISIBLE : View.VISIBLE);

        holder.curtain.setVisibility(item.isMarked() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    /**
     * Loads one item's thumbnail off the UI thread. It holds the view weakly so a pending load
     * does not keep a discarded cell alive, and it delivers only if the view's tag still points to
     * this task.
     */
    @SuppressLint("StaticFieldLeak")
    class ThumbnailTask extends AsyncTask<ImageItem, String, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        /**
         * Set in doInBackground, so it stays null until the background work starts.
         */
        private String path;

        ThumbnailTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
            imageView.setImageBitmap(null);
        }

        private ImageView getTargetView() {
            ImageView imageView = imageViewRef.get();
            // A recycled cell whose tag now names another task, or has been cleared, yields null,
            // so outdated results are dropped.
            if (this == getLoadingTask(imageView)) {
                return imageView;
            } else {
                return null;
            }
        }

        @Override
        protected Bitmap doInBackground(ImageItem... params) {

            ImageItem imageFile = params[0];
            String name = imageFile.getName();
            path = imageFile.getPath();

            // Disk entries are keyed by a hash of the name, while memory entries use the name
            // itself.
            String key = BitmapDiskCache.md5Key(name);
            // 1. 尝试从磁盘读取
            Bitmap bmp = diskCache.get(key);
            if (bmp == null) {
                // On a disk miss the file is scaled to the fragment's thumbnail size. A null
                // result is stored neither on disk nor in memory, and the cell stays blank.
                bmp = MiscUtil.ThumbnailLoader.loadThumbnail(imageFile,
                        new Size(FileFragment.thumbWidth, FileFragment.thumbHeight));
                if (bmp != null) {
                    diskCache.put(key, bmp);
                }
            }
            cacheBitmap(name, bmp);
            return bmp;
        }

        String getPath() {
            return path;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // AsyncTask skips this method for cancelled tasks, so a replaced task never draws.
            // Clearing the tag marks the view as idle, so the next bind starts a fresh load
            // instead of comparing paths.
            ImageView imageView = getTargetView(); // 取出弱引用
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setTag(null); // 显式清除 Tag
            }
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Empties the memory cache, then flushes the disk cache before closing it so that pending disk
     * writes are saved first.
     */
    void clearCache() {
        thumbnailCache.evictAll();
        diskCache.flush();
        diskCache.close();
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Leaving selection mode with a nonzero count clears every item's selected flag and resets the
     * count. Entering the mode, or leaving it with a zero count, changes only the flag. The caller
     * must call notifyDataSetChanged to redraw.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode && selectedCount > 0) {
            selectedCount = 0;
            if (items != null) {
                items.forEach(item -> {
                    if (item.isSelected()) {
                        item.setSelected(false);
                    }
                });
            }
        }
    }
}
