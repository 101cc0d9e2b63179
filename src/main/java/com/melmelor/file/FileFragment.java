/*
 * Shows media files in a four-column grid and manages a selection mode for deleting or sharing
 * them. Each resume reloads items from the repository on a background thread and sorts them by
 * descending serial. The sorted items then replace the contents of the list the adapter reads, on
 * the UI thread, and the list is also published through fileList. The adapter holds the selection
 * mode and count, while this fragment's click listeners update item flags and the count together
 * and enable delete and share only while the count is positive. Outside selection mode, a tap
 * forwards its position to the host activity, which must implement OnFileSelectedListener.
 */
package com.melmelor.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.file.ImageStore.ImageItem;
import com.melmelor.file.ImageStore.MediaType;
import com.melmelor.util.MiscUtil;
import com.melmelor.util.ThreadUtil;
import com.melmelor.toupview.TpLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class FileFragment extends Fragment {

    /**
     * Set from dimension resources when the view is built and read by the adapter's thumbnail
     * tasks, so they must be set before any load runs.
     */
    public static int thumbWidth, thumbHeight;
    public static final androidx.lifecycle.MutableLiveData<LinkedList<ImageItem>> fileList = new androidx.lifecycle.MutableLiveData<>();
    /**
     * The adapter holds this same list, so it is only cleared and refilled, never replaced.
     */
    private final LinkedList<ImageItem> files = new LinkedList<>();
    private Context context;
    private ImageStore repository;
    private View rootView = null;

    private GridView gridView;

    private ImageButton deleteButton, shareButton, chooseButton;
    private FileAdapter adapter = null;


    private void setupGrid() {
        gridView.setNumColumns(4);
        gridView.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
    }

    private void bindViews() {
        deleteButton = rootView.findViewById(R.id.btn_delete);
        shareButton = rootView.findViewById(R.id.btn_share);
        chooseButton = rootView.findViewById(R.id.btn_chose);
        gridView = rootView.findViewById(R.id.file_grid);

        thumbWidth = getResources().getDimensionPixelSize(R.dimen.img_width);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.img_height);
        repository = MyApp.fileManager;
    }

    public static boolean isPrivatePicture(String p) {
        return TpLib.getInstance().IsPrivatePicture(p);
    }

    private boolean filterItem(ImageItem imgItem) {
        // Flags each loaded item that needs a permission, which disables its checkbox and shows
        // the curtain. The returned verdict is true for videos and for pictures that TpLib reports
        // as private.
        imgItem.setMarked(repository.needsPermission(imgItem.uri));
        return imgItem.getType() == MediaType.TYPE_VIDEO || isPrivatePicture(imgItem.getPath());
    }

    private void loadFiles() {
        ArrayList<ImageItem> ret = repository.loadItems(this::filterItem);
        // Higher serial first: an item with serial 7 sorts before one with serial 3.
        Collections.sort(ret, (a, b) -> b.getSerial() - a.getSerial());
        updateList(ret);
    }

    private void updateList(ArrayList<ImageItem> newList) {
        FragmentActivity activity = getActivity();
        // Throws if the fragment is no longer attached when the background load finishes.
        Objects.requireNonNull(activity);
        activity.runOnUiThread(() -> showFiles(newList));
    }

    private void showFiles(ArrayList<ImageItem> images) {
        // Runs on the UI thread because the adapter reads this list during layout.
        files.clear();
        files.addAll(images);
        adapter.notifyDataSetChanged();
        // postValue hands over this same list object, so observers see later edits made to it.
        fileList.postValue(files);
    }

    private void startLoading() {
        ThreadUtil.runAsync(this::loadFiles);
    }

    private void setButtonsEnabled(boolean b) {
        deleteButton.setEnabled(b);
        shareButton.setEnabled(b);
    }

    private final MainActivity.DialogCallback selectionCallback = new MainActivity.DialogCallback() {
        @Override
        public void onCancel() {
            // Clears the flags and the count; selection mode stays on.
            for (ImageItem it : files) {
                it.setSelected(false);
            }
            adapter.setSelectedCount(0);
            setButtonsEnabled(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onConfirm() {
            // Deletion runs first. Turning selection mode off then resets the count, disables the
            // buttons and redraws the grid without the removed items.
            deleteSelected();
            setSelectionMode(false);
        }
    };

    public void deleteSelected() {
        // Removing through the iterator allows entries to be dropped while walking the list; the
        // grid is not redrawn here.
        Iterator<ImageItem> iter = files.iterator();
        while (iter.hasNext()) {
            ImageItem next = iter.next();
            if (next.isSelected()) {
                repository.deleteImageFile(next);
                iter.remove();
            }
        }
        MiscUtil.syncFileSystem();
    }

    private final View.OnClickListener deleteClickListener = v -> {
        // Asks for confirmation only while something is selected; the dialog's confirm path
        // reaches deleteSelected through selectionCallback.
        if (adapter.isSelectionMode() && adapter.getSelectedCount() > 0) {
            MainActivity.showEditDialog(v.getContext(),
                    getResources().getString(R.string.str_warn),
                    v.getResources().getString(R.string.str_browser_delete),
                    null,
                    null,
                    selectionCallback);
        }
    };

    private void setSelectionMode(boolean isSelecting) {
        // The choose button's activated state mirrors selection mode, and toggleSelectionMode
        // reads it back.
        chooseButton.setActivated(isSelecting);
        adapter.setSelectionMode(isSelecting);
        adapter.notifyDataSetChanged();
        // Entering selection mode leaves the buttons as they were, and the click listener enables
        // them once an item is picked.
        if (!isSelecting) {
            setButtonsEnabled(false);
        }
    }

    private void toggleSelectionMode(View v) {
        boolean isSelecting = v.isActivated();
        setSelectionMode(!isSelecting);
    }

    private void shareSelected(View v) {
        ArrayList<Uri> photoUris = new ArrayList<>();
        for (ImageItem item : files) {
            if (item.isSelected()) {
                photoUris.add(item.getUri());
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
        // The wildcard type lets images and videos go out in one share.
        intent.setType("*/*");
        startActivity(Intent.createChooser(intent, "文件分享到："));
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter.isSelectionMode()) {
                ImageItem item = files.get(position);
                // Marked items ignore taps, so they never count toward the selection.
                if (item.isMarked()) return;
                boolean bSel = !item.isSelected();
                item.setSelected(bSel);
                // The count follows each flip: selecting a third item moves it from 2 to 3 and
                // keeps the buttons on, while deselecting the only item moves it to 0 and disables
                // them.
                int cnt = adapter.getSelectedCount();
                if (bSel) cnt++;
                else cnt--;
                setButtonsEnabled(cnt > 0);
                adapter.setSelectedCount(cnt);
                adapter.notifyDataSetChanged();
            } else {
                // Outside selection mode the position goes to the host activity; it indexes files
                // in the grid's sorted order.
                listener.onItemSelected(position);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Acts like tapping the choose button, so a long press also leaves selection mode when
            // it is already on.
            chooseButton.callOnClick();
            return true;
        }
    };

    private void bindListeners() {
        deleteButton.setOnClickListener(deleteClickListener);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        chooseButton.setOnClickListener(v -> toggleSelectionMode(v));
        shareButton.setOnClickListener(v -> shareSelected(v));
    }

    @Override
    public void onPause() {
        // Leaving the screen ends selection mode and drops any selection.
        setSelectionMode(false);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing reuse the pause and resume paths, so showing reloads the files and
        // hiding ends selection mode.
        if (!hidden) {
            onResume();
        } else {
            onPause();
        }
    }


    @Override
    public void onResume() {
        // Reloads on every resume, so the grid matches the repository each time the fragment comes
        // back.
        startLoading();
        super.onResume();
    }


    // 接口：通知 Activity，用户点击了某个列表项
    public interface OnFileSelectedListener {
        void onItemSelected(int position);
    }

    private OnFileSelectedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFileSelectedListener; otherwise attaching fails with a
        // ClassCastException.
        try {
            listener = (OnFileSelectedListener) context;
        } catch (ClassCastException e) {
            // 防止 Activity 没有实现接口
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lyt_file, container, false);
        bindViews();
        setupGrid();
        setButtonsEnabled(false);
        adapter = new FileAdapter(context, files);
        // Cell width splits the screen width, minus the button column and four margins, into four.
        // For example, 1920 - 120 - 4*20 = 1720 gives 430 px.
        adapter.setItemWidth((MainActivity.screenMaxPx
                - getResources().getDimensionPixelSize(R.dimen.network_btn_size)
                - getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge) * 4) / 4);

        bindListeners();
        return rootView;
    }

    /**
     * Returns true only when selection mode was already off; otherwise it turns the mode off
     * through the choose button and returns false.
     */
    public boolean handleBackPressed() {
        boolean isSelecting = adapter.isSelectionMode();
        if (isSelecting) {
            chooseButton.callOnClick();
        }
        return !isSelecting;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the memory cache and closes the disk cache as the fragment is destroyed.
        adapter.clearCache();
    }
}
