/*
 * Shows the TpLib image in an OpenGL ES 2 surface that redraws only on request. The constructor
 * installs a GLES2 context factory, an opaque RGB565 config chooser and an ImageRenderer around
 * TpLib.getInstance(). Pan and zoom live in a private Matrix that translate, zoomAt,
 * clampTranslation and resetMatrix change. The renderer keeps its own matrix until applyMatrix
 * hands this one over, after which both hold the same object. Image sizes go to the renderer,
 * which refits the letterbox rect that clampTranslation uses as its bounds.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.melmelor.MainActivity;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class TpView extends GLSurfaceView {
    private static final String TAG = "TpView";

    private TpLib lib = null;
    private ImageRenderer renderer = null;

    /**
     * Translation is kept in clip units, where the whole view spans 2; translate converts pixel
     * deltas into these units.
     */
    private final Matrix matrix = new Matrix();

    public TpView(Context context) {
        super(context);

        // Opaque surface with no minimum depth or stencil, so the chooser wants exactly 5-6-5-0
        // bits.
        initGl(false, 0, 0);
    }

    /**
     * Logs each error code in hex until eglGetError reports EGL_SUCCESS.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format(Locale.getDefault(), "%s: EGL error: 0x%x", prompt, error));
        }
    }

    private static class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            // Logs and clears any earlier error first, so the check after creation reports only
            // eglCreateContext.
            checkEglError("Before eglCreateContext", egl);
            int[] attrList = new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrList);

            checkEglError("After eglCreateContext", egl);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        protected int alphaSize;
        protected int blueSize;
        protected int greenSize;
        protected int minDepth;
        protected int minStencil;
        protected int redSize;
        private final int[] scratch = new int[1];
        /**
         * The sizes here are minimums for eglChooseConfig, so configs with more bits also come
         * back; exact bit counts are enforced in chooseMatchingConfig.
         */
        private static final int[] configSpec = new int[]{
                EGL14.EGL_RED_SIZE, 4,
                EGL14.EGL_GREEN_SIZE, 4,
                EGL14.EGL_BLUE_SIZE, 4,
                EGL14.EGL_RENDERABLE_TYPE, 4,
                EGL14.EGL_NONE
        };


        public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int minDepth, int minStencil) {
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.minDepth = minDepth;
            this.minStencil = minStencil;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            final int[] num = new int[1];
            // With a null array, this first pass only writes the count of matching configs into
            // num.
            egl.eglChooseConfig(display, configSpec, null, 0, num);
            final int numConfigs = num[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            } else {
                final EGLConfig[] configs = new EGLConfig[numConfigs];
                egl.eglChooseConfig(display, configSpec, configs, numConfigs, num);
                return chooseMatchingConfig(egl, display, configs);
            }
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            return egl.eglGetConfigAttrib(display, config, attribute, scratch) ? scratch[0] : defaultValue;
        }

        /**
         * Returns the first config in EGL's order whose depth and stencil reach the minimums and
         * whose RGBA sizes match exactly, or null if none does; e.g. with 5,6,5,0 an 8,8,8,8
         * config is skipped.
         */
        public EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            for (final EGLConfig config : configs) {
                final int depth = getConfigAttrib(egl, display, config, EGL14.EGL_DEPTH_SIZE, 0);
                final int stencil = getConfigAttrib(egl, display, config, EGL14.EGL_STENCIL_SIZE, 0);
                if ((depth >= minDepth) && (stencil >= minStencil)) {
                    final int r = getConfigAttrib(egl, display, config, EGL14.EGL_RED_SIZE, 0);
                    final int g = getConfigAttrib(egl, display, config, EGL14.EGL_GREEN_SIZE, 0);
                    final int b = getConfigAttrib(egl, display, config, EGL14.EGL_BLUE_SIZE, 0);
                    final int a = getConfigAttrib(egl, display, config, EGL14.EGL_ALPHA_SIZE, 0);
                    if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                        return config;
                    }
                }
            }
            return null;
        }
    }

    private void initGl(boolean translucent, int depth, int stencil) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // These setters must precede setRenderer; GLSurfaceView throws IllegalStateException if
        // they come after it.
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);

        if (translucent) {
            setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depth, stencil));
        } else {
            setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
        }

        if (lib == null) {
            lib = TpLib.getInstance();
        }
        if (renderer == null) {
            renderer = new ImageRenderer(lib);
        }

        setRenderer(renderer);

        // onDrawFrame then runs only on requestRender or a surface change, so editing the matrix
        // alone redraws nothing.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Limits each axis of the translation to plus or minus (max(1, extent * scale) - 1), where
     * extent is imgRect.right for x and imgRect.bottom for y. Example: right 1 at scale 2 allows x
     * in [-1, 1], and bottom 0.5625 at scale 4 gives 2.25 and y in [-1.25, 1.25]. At scale 1 both
     * ranges are [0, 0], so an unzoomed image cannot be panned.
     */
    public void clampTranslation() {
        float[] values = new float[9];
        PointF offset = new PointF();
        float scale = getScale();
        matrix.getValues(values);
        offset.x = values[Matrix.MTRANS_X];
        offset.y = values[Matrix.MTRANS_Y];

        // Its right and bottom are the positive half extents of the letterboxed image.
        RectF rect = getImgRect();

        float maxTransX = Math.max(1f, rect.right * scale);
        float minTransX = 1f - maxTransX;
        float maxTransY = Math.max(1f, rect.bottom * scale);
        float minTransY = 1f - maxTransY;
        offset.x = offset.x < 0.0f ? Math.max(offset.x, minTransX) : Math.min(offset.x, maxTransX - 1f);
        offset.y = offset.y < 0.0f ? Math.max(offset.y, minTransY) : Math.min(offset.y, maxTransY - 1f);

        values[Matrix.MTRANS_X] = offset.x;
        values[Matrix.MTRANS_Y] = offset.y;
        matrix.setValues(values);
    }

    /**
     * Restores unit scale and zero translation and keeps the other five matrix entries as they
     * were.
     */
    public void resetMatrix() {
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MSCALE_X] = 1.0f;
        values[Matrix.MSCALE_Y] = 1.0f;
        values[Matrix.MTRANS_X] = 0;
        values[Matrix.MTRANS_Y] = 0;
        matrix.setValues(values);
    }

    /**
     * postScale around (x, y) also moves the translation, which can leave it outside the range
     * clampTranslation enforces.
     */
    public void zoomAt(float scale, float x, float y) {
        matrix.postScale(scale, scale, x, y);
    }

    public void setImageSize(int width, int height) {
        if (renderer != null) {
            renderer.setImageSize(width, height);
            // Recomputes the letterbox at once because the image ratio changed; the sizes are
            // static, so every ImageRenderer sees them.
            renderer.updateImgRect();
        }
    }

    /**
     * Returns the size last passed to setImageSize, which all renderers share.
     */
    public Point getCurrentVideoSize() {
        return renderer.getImageSize();
    }

    public RectF getImgRect() {
        return (renderer == null) ? null : renderer.getImgRect();
    }

    /**
     * Reads only MSCALE_X; zoomAt scales both axes equally and resetMatrix sets both to 1, so it
     * stands for both.
     */
    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public PointF getTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    public void setMagnifier(float left, float right, float bottom, float top) {
        if (lib == null)
            return;

        lib.setMagnifierRect(left, right, bottom, top);
    }

    /**
     * Converts a pixel drag into clip units, dividing x by MainActivity.screenMaxPx and y by
     * screenMinPx; e.g. a 500 px drag with screenMaxPx 2000 moves 0.5. Nothing is clamped here.
     */
    public void translate(float x, float y) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float transX = x * 2 / (float)(MainActivity.screenMaxPx);
        float transY = y * 2 / (float)(MainActivity.screenMinPx);
        matrixValues[Matrix.MTRANS_X] = matrixValues[Matrix.MTRANS_X] + transX;
        matrixValues[Matrix.MTRANS_Y] = matrixValues[Matrix.MTRANS_Y] + transY;
        matrix.setValues(matrixValues);
    }

    public void applyMatrix() {
        // Passes this view's Matrix object itself, so after the first call later edits reach the
        // renderer without calling again.
        renderer.setMatrix(matrix);
    }

    /**
     * The listener runs on the GL thread after lib.setup, so it must be set before the surface is
     * created to see the first creation.
     */
    public void setOnCreateListener(ImageRenderer.OnCreateListener listener) {
        if (renderer != null) {
            renderer.setListener(listener);
        }
    }
}
