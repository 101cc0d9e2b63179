/*
 * Shows one media item as a pager page and loads its thumbnail in the background. setItem stores
 * the item and starts a ThumbnailTask, which is kept in the view tag so that recycle can cancel
 * it. The task first publishes a cached bitmap, then decodes the item again, and passes each
 * result to the subclass through setThumbnail on the UI thread. Subclasses supply setThumbnail and
 * drag interception, and may override the empty hooks for gestures, visibility and editing.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.melmelor.util.MiscUtil;

public abstract class AbstractPageView extends FrameLayout {
    /**
     * The item whose thumbnail is loaded; setItem compares it by reference, not by content.
     */
    protected ImageStore.ImageItem currentItem;
    private boolean editable = false;

    public AbstractPageView(Context context) {
        this(context, null);
    }

    public AbstractPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AbstractPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void setThumbnail(Bitmap bitmap);

    public abstract boolean shouldInterceptDrag(float deltaX, MotionEvent event);

    /**
     * Passing the same object again does nothing, so a rebind to an unchanged item starts no new
     * load.
     */
    public void setItem(ImageStore.ImageItem item) {
        if (item != currentItem) {
            this.currentItem = item;
            loadThumbnail(false);
        }
    }

    protected void onPageHidden() {
    }

    public void onPageShown() {
    }

    public void onBitmapLoaded(Object... data) {
    }

    public void onPanelVisibilityChanged(int visibility) {
    }

    /**
     * Clearing the tag after cancelling means a second recycle finds no task and does nothing.
     */
    public void recycle() {
        cancelLoading();
        setTag(null);
    }

    protected void onReset() {
    }

    public void setEdit(boolean edit) {
        this.editable = edit;
    }

    public boolean isEditable() {
        return editable;
    }

    public void onDoubleTap() {
    }

    public void onScroll(float deltaX, float deltaY) {
    }

    public void onScale(float factor, float pivotX, float pivotY) {
    }

    public boolean canToggleBars() {
        return true;
    }

    private void cancelLoading() {
        // The tag is expected to hold only a ThumbnailTask or null; any other object would throw
        // ClassCastException here.
        var task = (ThumbnailTask) getTag();
        if (null != task) {
            task.cancel(true);
        }
    }

    public boolean hasUnsavedChanges() {
        return false;
    }

    /**
     * Runs on the calling thread. The memory cache entry is replaced only if one already exists,
     * while the disk cache is always written; an image that does not decode leaves both alone.
     */
    private void cacheBitmap(final ImageStore.ImageItem item) {
        new Runnable() {
            @Override
            public void run() {
                var key = item.getName();
                var md5 = BitmapDiskCache.md5Key(key);
                var bitmap = MiscUtil.ThumbnailLoader.loadThumbnail(item, new Size(FileFragment.thumbWidth, FileFragment.thumbHeight));
                if (null == bitmap) return;
                if (null != FileAdapter.thumbnailCache.get(key)) {
                    FileAdapter.thumbnailCache.remove(key);
                    FileAdapter.thumbnailCache.put(key, bitmap);
                }
                FileAdapter.diskCache.put(md5, bitmap);
            }
        }.run();
    }

	/**
	 * With force set, the caches are rewritten synchronously before the task starts. The tag then
	 * points at the new task, so recycle cancels only the latest one.
	 */
	public void loadThumbnail(boolean force) {
		if (force) cacheBitmap(currentItem);
		ThumbnailTask task = new ThumbnailTask();
		this.setTag(task);
		task.execute(currentItem);
	}

	class ThumbnailTask extends AsyncTask<ImageStore.ImageItem, Bitmap, Bitmap> {
		private String currentKey = null;

		@Override
		protected Bitmap doInBackground(ImageStore.ImageItem... params) {
			ImageStore.ImageItem item = params[0];
			String key = item.getPath();
			currentKey = key;
			var md5 = BitmapDiskCache.md5Key(key);
			// Show the cached bitmap first, then decode the full image unless cancelled.
			Bitmap bitmap = FileAdapter.thumbnailCache.get(md5);
			if (bitmap != null) {
				publishProgress(bitmap);
			}

			if (!isCancelled()) {
				bitmap = MiscUtil.ThumbnailLoader.loadThumbnail(item, null);
				if (bitmap != null) {
					// The decoded bitmap is stored under the md5 of the path, so the next task for
					// the same path publishes it at once.
					FileAdapter.thumbnailCache.put(md5, bitmap);
				}
			}

			// This runs on the worker thread, not the UI thread. If the task was cancelled, it
			// receives the cached bitmap, or null when nothing was cached; a failed decode also
			// gives null.
			AbstractPageView.this.onBitmapLoaded(bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// AsyncTask skips this for a cancelled task, so a recycled page gets no late
			// thumbnail. A null from a failed decode is still passed on.
			AbstractPageView.this.setThumbnail(bitmap);
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// Delivers the cached bitmap that doInBackground published before the full decode.
			AbstractPageView.this.setThumbnail(values[0]);
		}
	}
}
