/*
 * Supplies ViewPager pages for a list of media items, building an ImagePageView for TYPE_IMAGE
 * items and a VideoBrowserView for TYPE_VIDEO items. destroyItem detaches a page and then recycles
 * it. On each setPrimaryItem the adapter remembers the new page, calls onPageHidden on it when it
 * differs from the previous primary page, and calls onReset on the previous one.
 */
package com.melmelor.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;

/**
 * Holds the caller's list by reference, so the count returned by getCount() follows later changes to it.
 */
public class MediaPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * The page from the previous setPrimaryItem call, compared with the incoming page so that
     * repeated calls with the same page trigger no callbacks.
     */
    private AbstractPageView primaryView;
    private AbstractPageView currentView = null;

    private LinkedList<ImageStore.ImageItem> items = null;

    MediaPagerAdapter(Context context, LinkedList<ImageStore.ImageItem> list) {
        super();
        this.context = context;
        items = list;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is a page returned by instantiateItem; it is detached first and then recycled.
        AbstractPageView page = (AbstractPageView) object;
        container.removeView(page);
        page.recycle();
    }

    @Override
    public int getCount() {
        return items.size();

    }

    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageStore.ImageItem item = items.get(position);
        AbstractPageView page = null;
        if (item.getType() == ImageStore.MediaType.TYPE_IMAGE) {
            page = new ImagePageView(context);
        } else if (item.getType() == ImageStore.MediaType.TYPE_VIDEO) {
            page = new VideoBrowserView(context);
        }
        page.setItem(item);
        container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        currentView = (AbstractPageView) object;
        items.get(position).getPath();
        if (primaryView == null || !primaryView.equals(currentView)) {
            currentView.onPageHidden();
        }
        if (primaryView != null && !primaryView.equals(currentView)) {
            primaryView.onReset();
        }
        primaryView = currentView;
    }

    /**
     * Null until the first setPrimaryItem call.
     */
    AbstractPageView getCurrentView() {
        return currentView;
    }
}
