/*
 * Plays a video in an OpenGL ES 2 surface whose renderer is the DecoderLib from
 * DecoderLib.getInstance(), which also receives every playback command. pause, restart and stop go
 * through sendAction and are dropped unless decoder.isPreparedTag(this) holds. play registers the
 * view with setVideoView and sends OPEN, then sends PLAY on a later call once the decoder is
 * prepared for this view. The background color comes from index 0 of attrsVideoView, with a color
 * resource as the default, and is only stored, never applied to the View.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bms.bmspix.R;
import com.melmelor.util.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class VideoView extends GLSurfaceView {
	private String videoPath;
    private int backgroundColor;
	private DecoderLib decoder;
    private DecoderLib.StateListener onVideoStateChangeListener;
    /**
     * Set by play once a path is present and cleared only by release; pause and stop leave it
     * true.
     */
    private boolean started = false;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
		// Opaque 5-6-5 surface with no minimum depth or stencil.
		initGl(false, 0, 0);
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, AttrIds.attrsVideoView);
        backgroundColor = attrsArray.getColor(0, getResources().getColor(R.color.videoViewBackground));
        attrsArray.recycle();
    }
    private void initGl(boolean translucent, int depth, int stencil) {
		if (translucent) {
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		// Both setters must precede setRenderer, which GLSurfaceView enforces with
		// IllegalStateException.
		setEGLContextFactory(new EglContextFactory());
		setEGLContextClientVersion(2);
		if (translucent) {
			setEGLConfigChooser(new VideoConfigChooser(8, 8, 8, 8, depth, stencil));
		} else {
			setEGLConfigChooser(new VideoConfigChooser(5, 6, 5, 0, depth, stencil));
		}
		decoder = DecoderLib.getInstance();
		setRenderer(decoder);
		// Frames are drawn only on request or on a surface change.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
    
    /**
     * A command sent while the decoder is not prepared for this view is dropped without any
     * notice.
     */
    public void sendAction(DecoderLib.Action action) {
        if (decoder.isPreparedTag(this)) {
            decoder.action(this, action);
        }
    }
    
    public boolean isStarted() {
        return this.started;
    }
    
    public boolean isPlaying() {
        return decoder.isPreparedTag(this) && decoder.getState() == DecoderLib.State.PLAYING;
    }
    
    /**
     * A null or empty path only logs and returns, leaving started unchanged. Otherwise the first
     * call sends OPEN and returns, and a later call sends PLAY once the decoder is prepared for
     * this view.
     */
    public void play() {
        if (TextUtils.isEmpty(this.videoPath)) {
            Logger.getInstance().log("The Video Path is Empty !");
            return;
        }

        this.started = true;
        // Registers this view with the decoder before any action is sent for it.
        decoder.setVideoView(this);

        if (!decoder.isPreparedTag(this)) {
            decoder.action(this, DecoderLib.Action.OPEN);
            return;
        }
        decoder.action(this, DecoderLib.Action.PLAY);
    }

    public void pause() {
        sendAction(DecoderLib.Action.PAUSE);
    }
    
    /**
     * Unregisters the view and clears started; no STOP action is sent here.
     */
    public void release() {
        decoder.removeVideoView(this);
        this.started = false;
    }

    /**
     * Not gated by isPreparedTag, so it reports whatever the decoder holds, even when the decoder
     * is not prepared for this view.
     */
    public int getDuration() {
        return decoder.getDuration();
    }
    
    public DecoderLib.StateListener getOnVideoStateChangeListener() {
        return this.onVideoStateChangeListener;
    }
    
    public int getPos() {
        return decoder.getPos();
    }
    
    public String getVideoPath() {
        return this.videoPath;
    }
    
    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public void restart() {
        sendAction(DecoderLib.Action.RESTART);
    }

    /**
     * Goes straight to the decoder with no isPreparedTag check, unlike pause or stop.
     */
    public void seek(int pos) {
        decoder.seek(pos);
    }

    public void stop() {
        sendAction(DecoderLib.Action.STOP);
    }

    /**
     * Only stores the color; super is not called, so the View's own background stays as it was.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    /**
     * Only stored here for getOnVideoStateChangeListener; this class does not hand it to the
     * decoder.
     */
    public void setOnVideoStateChangeListener(DecoderLib.StateListener listener) {
        this.onVideoStateChangeListener = listener;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    private static class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // Asks for client version 2; the list must end with EGL_NONE.
            int[] attrList = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrList);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private static class VideoConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Minimum sizes for eglChooseConfig; exact RGBA sizes are checked in chooseMatchingConfig.
         */
        private static int[] configSpec = {
                EGL14.EGL_RED_SIZE, 4,
                EGL14.EGL_GREEN_SIZE, 4,
                EGL14.EGL_BLUE_SIZE, 4,
                EGL14.EGL_RENDERABLE_TYPE, 4,
                EGL14.EGL_NONE
        };
        protected int alphaSize;
        protected int blueSize;
        protected int greenSize;
        protected int minDepth;
        protected int minStencil;
        protected int redSize;
        private final int[] scratch = new int[1];

        public VideoConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            this.redSize = r;
            this.greenSize = g;
            this.blueSize = b;
            this.alphaSize = a;
            this.minDepth = depth;
            this.minStencil = stencil;
        }

        /**
         * A failed query yields 0, so that config passes only a zero minimum and matches only a
         * zero channel size.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
            if (egl.eglGetConfigAttrib(display, config, attribute, this.scratch)) {
                return this.scratch[0];
            }
            return 0;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] intBuffer = new int[1];
            // With a null array, this call only counts matching configs into intBuffer.
            egl.eglChooseConfig(display, configSpec, null, 0, intBuffer);
            int configsCount = intBuffer[0];
            if (configsCount <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[configsCount];
            egl.eglChooseConfig(display, configSpec, configs, configsCount, intBuffer);
            return chooseMatchingConfig(egl, display, configs);
        }

        /**
         * Returns the first config in EGL's order with enough depth and stencil and exactly the
         * requested RGBA sizes, or null.
         */
        public EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            for (EGLConfig config : configs) {
                int depth = getConfigAttrib(egl, display, config, EGL14.EGL_DEPTH_SIZE);
                int stencil = getConfigAttrib(egl, display, config, EGL14.EGL_STENCIL_SIZE);
                if (depth >= this.minDepth && stencil >= this.minStencil) {
                    int r = getConfigAttrib(egl, display, config, EGL14.EGL_RED_SIZE);
                    int g = getConfigAttrib(egl, display, config, EGL14.EGL_GREEN_SIZE);
                    int b = getConfigAttrib(egl, display, config, EGL14.EGL_BLUE_SIZE);
                    int a = getConfigAttrib(egl, display, config, EGL14.EGL_ALPHA_SIZE);
                    if (r == this.redSize && g == this.greenSize && b == this.blueSize && a == this.alphaSize) {
                        return config;
                    }
                }
            }
            return null;
        }
    }
}
