/*
 * Shows one video item as a page: it inflates a layout holding a VideoView, a seek bar, a time
 * text, a preview image and play, pause, stop and restart buttons. The decoder's state callbacks
 * in videoListener drive the UI. Playing hides the controls and starts a 100 ms timer that copies
 * position and duration into the seek bar and text. Pausing, finishing and resetting cancel that
 * timer. Dragging the seek bar pauses the video, seeks and then plays again. Panel visibility is
 * remembered in autoBarVisibility and applied to the progress bar once playback has started.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bms.bmspix.R;
import com.melmelor.toupview.DecoderLib;
import com.melmelor.toupview.VideoView;
import com.melmelor.util.Logger;
import com.melmelor.util.MiscUtil;
import com.melmelor.util.ThreadUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoBrowserView extends AbstractPageView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private VideoView videoView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageView previewImage;
    private ImageButton pauseButton;
    private TextView timeText;
    private View progressBar;
    /**
     * Handle of the periodic sync task; null until the first onPlaying. It stays set after
     * cancelling, and startProgressTimer replaces it only once it is cancelled, so repeated
     * onPlaying calls don't stack timers.
     */
    private ScheduledFuture<?> progressTask;

    /**
     * Last duration read from the video view, refreshed on every sync and seek; it is the seek
     * bar's max, the total in the time text, and the value onFinished pins the bar to.
     */
    private int duration;
    /**
     * Last panel visibility received; onPlaying reapplies it, so a change made before playback
     * started still reaches the progress bar.
     */
    private int autoBarVisibility = View.VISIBLE;

    public VideoBrowserView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.lyt_browser_video, this, true);

        // bindViews must come first: setListener dereferences playButton, videoView and seekBar.
        // pauseButton is only found inside setListener, so setPlayButtonVisible can't run before
        // it.
        bindViews(root);
        setListener(root);
    }

    DecoderLib.NoOpStateListener videoListener = new DecoderLib.NoOpStateListener() {
        @Override
        public void onPlaying() {
            // setControlsVisible(GONE) also activates the pause button, because GONE is not
            // VISIBLE, so the next pause click pauses rather than plays.
            setControlsVisible(View.GONE);
            startProgressTimer();
            setAutoBarVisible(autoBarVisibility);
        }

        @Override
        public void onPaused() {
            // Showing the play button deactivates the pause button, so its next click plays; the
            // preview stays hidden, unlike in resetPlayback.
            setPlayButtonVisible(View.VISIBLE);
            previewImage.setVisibility(INVISIBLE);
            cancelProgressTask();
        }

        @Override
        public void onPrepared() {
            resetPlayback();
        }

        @Override
        public void onError(String log) {
            Logger.getInstance().log(log);
        }

        @Override
        public void onFinished() {
            // The timer is cancelled after pinning the bar to duration so a later tick can't pull
            // it back. After 1000 ms on the main thread the view rewinds to 0 and re-enables the
            // bar.
            progressBar.setEnabled(false);
            seekBar.setProgress(duration);

            cancelProgressTask();

            ThreadUtil.postDelayedOnMain(new Runnable() {
                @Override
                public void run() {
                    resetPlayback();
                    progressBar.setEnabled(true);
                }
            }, 1000L);
        }
    };

    private void cancelProgressTask() {
        if (progressTask != null && !progressTask.isCancelled()) {
            progressTask.cancel(true);
        }
    }

    private void setProgressBarVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * 绑定控件。
     */
    private void bindViews(View root) {
        videoView = root.findViewById(R.id.video_view);
        playButton = root.findViewById(R.id.btn_play);
        previewImage = root.findViewById(R.id.img_preview);
        progressBar = root.findViewById(R.id.process_bar);
        seekBar = root.findViewById(R.id.seek_progress);
        timeText = root.findViewById(R.id.currentTime);
    }

    /**
     * 重置播放状态。
     */
    private void resetPlayback() {
        // Cancel first so a pending sync tick can't overwrite the seek bar after it is set to 0;
        // seekTo also refreshes duration.
        cancelProgressTask();
        setControlsVisible(View.VISIBLE);
        seekTo(0);
    }

    /**
     * 更新时间显示。
     */
    private void updateTimeText(int position) {
        String current = MiscUtil.TimeFormatter.formatDuration(position);
        String total = MiscUtil.TimeFormatter.formatDuration(duration);
        timeText.setText(current + "/" + total);
    }

    /**
     * Starts playback.
     */
    private void startPlayback(View v) {
        videoView.play();
    }

    private void syncProgress() {
        // Runs on each timer tick. Only the text update is posted to the main thread, and pos is
        // captured so the text shows the position read on this same tick.
        int pos = videoView.getPos();
        duration = videoView.getDuration();

        seekBar.setMax(duration);
        seekBar.setProgress(pos);

        ThreadUtil.postToMain(() -> updateTimeText(pos));
    }

    private void startProgressTimer() {
        if (progressTask == null || progressTask.isCancelled()) {
            // No initial delay, then every 100 ms, until cancelProgressTask.
            progressTask = ThreadUtil.schedulePeriodic(new Runnable() {
                @Override
                public void run() {
                    syncProgress();
                }
            }, 0L, 100L, TimeUnit.MILLISECONDS);
        }
    }

    private void seekTo(int pos) {
        // Duration is read before setProgress so the bar's max is current when the position is
        // applied. setProgress fires onProgressChanged with fromUser false, so this doesn't
        // recurse.
        duration = videoView.getDuration();

        seekBar.setMax(duration);
        seekBar.setProgress(pos);
        videoView.seek(pos);

        String current = MiscUtil.TimeFormatter.formatDuration(pos);
        String total = MiscUtil.TimeFormatter.formatDuration(duration);
        timeText.setText(current + "/" + total);
    }

    private void setPlayButtonVisible(int visibility) {
        playButton.setVisibility(visibility);
        // The pause button is activated whenever the play button is GONE or INVISIBLE; onClick
        // reads that state to choose between pause and play.
        pauseButton.setActivated(visibility != View.VISIBLE);
    }

    /**
     * Updates visibility of all playback control elements.
     */
    private void setControlsVisible(int visibility) {
        setPlayButtonVisible(visibility);
        previewImage.setVisibility(visibility);
    }

    private void setAutoBarVisible(int visibility) {
        setProgressBarVisible(visibility);
    }

    /**
     * Wires UI interactions for playback control.
     */
    private void setListener(View root) {
        pauseButton = root.findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);

        root.findViewById(R.id.stop).setOnClickListener(this);
        root.findViewById(R.id.restart).setOnClickListener(this);

        playButton.setOnClickListener(v -> startPlayback(v));
        videoView.setOnVideoStateChangeListener(videoListener);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Stops playback and hides the controls.
     */
    public void stopPlayback() {
        // The timer is cancelled before release so no tick reads position from a released view.
        // The preview image is left as it is.
        cancelProgressTask();

        videoView.release();
        setAutoBarVisible(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onReset() {
        stopPlayback();
    }

    @Override
    public boolean shouldInterceptDrag(float deltaX, MotionEvent ev) {
        // With the bar hidden, the page takes every drag. With the bar shown, touches in a bottom
        // strip as tall as the bar are left to the seek bar. The screen coordinate rawY is taken
        // relative to this view's top, as y, before it is compared against the view's height.
        boolean visible = progressBar.getVisibility() == VISIBLE;
        final int[] onScreen = new int[2];
        getLocationOnScreen(onScreen);
        float y = ev.getRawY() - onScreen[1];
        if (!visible) {
            return true;
        } else {
            // Example: height 1000 and bar height 80 give a limit of 920. A touch at y=950 returns
            // false and goes to the seek bar; y=500 returns true.
            return y < getHeight() - progressBar.getHeight();
        }
    }

    @Override
    public void recycle() {
        stopPlayback();
    }

    @Override
    public void onDoubleTap() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.play();
        }
    }

    @Override
    public void onPanelVisibilityChanged(int visibility) {
        // Always stored, but applied only once the video has started; otherwise onPlaying applies
        // it later.
        autoBarVisibility = visibility;
        if (videoView.isStarted()) {
            setAutoBarVisible(visibility);
        }
    }

    @Override
    protected void onPageHidden() {
        // Restores the play button and preview only; playback itself is not stopped here.
        setControlsVisible(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.pause == id) {
            // Activated means playing, as set through setPlayButtonVisible.
            if (pauseButton.isActivated()) videoView.pause();
            else videoView.play();
        } else if (R.id.stop == id) {
            videoView.stop();
        } else if (R.id.restart == id) {
            videoView.restart();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // syncProgress and seekTo also call setProgress, which reaches this listener; without the
        // fromUser check every timer tick would seek the video.
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Always plays on release, even if the video was paused before the drag began.
        videoView.play();
    }

    @Override
    public void setItem(ImageStore.ImageItem item) {
        super.setItem(item);
        videoView.setVideoPath(item.getPath());
    }

    @Override
    public void setThumbnail(Bitmap thumb) {
        // The preview is made visible here; setControlsVisible and onPlaying hide or show it
        // later.
        previewImage.setImageBitmap(thumb);
        previewImage.setVisibility(VISIBLE);
    }
}
