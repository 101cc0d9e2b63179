/*
 * Renders the TpLib image through GLSurfaceView callbacks. onSurfaceCreated runs lib.setup and
 * then the optional listener. onSurfaceChanged records the surface size, sets the viewport and
 * refits imgRect. Each onDrawFrame passes the current matrix and imgRect to lib.render. imgRect is
 * the letterboxed area the image fills in clip space, rebuilt by updateImgRect from the shared
 * image and surface sizes.
 */
package com.melmelor.toupview;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface and image sizes are static, so every instance shares and overwrites them.
 */
public class ImageRenderer implements GLSurfaceView.Renderer {
    private static int surfaceWidth, surfaceHeight;
    private static int imageWidth, imageHeight;

    private TpLib lib = null;
    private OnCreateListener listener = null;

    /**
     * Handed to lib.render on every frame; setMatrix stores the caller's object itself, so later
     * edits to it show on the next frame.
     */
    protected Matrix matrix;
    protected RectF imgRect;

    public interface OnCreateListener {
        void onCreate();
    }

    public ImageRenderer(TpLib lib) {
        this.lib = lib;
        this.matrix = new Matrix();
        // Covers all of clip space until updateImgRect sees nonzero image and surface sizes.
        imgRect = new RectF(-1, -1, 1, 1);
    }

    public Point getImageSize() {
        return new Point(imageWidth, imageHeight);
    }

    public RectF getImgRect() {
        // Returns the live rect, which updateImgRect changes in place.
        return imgRect;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setListener(OnCreateListener listener) {
        this.listener = listener;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Letterboxes the image into clip space. Example: image 1600x900 (ratio 1.78) on a 1000x1000
     * surface gives top 0.5625 and imgRect (-1,-0.5625,1,0.5625). It does nothing while any size
     * is 0.
     */
    public void updateImgRect() {
        if ((imageHeight != 0) && (imageWidth != 0) && (surfaceHeight != 0) && (surfaceWidth != 0)) {
            float imageRatio = (float)imageWidth / (float)imageHeight;
            float surfaceRatio = (float)surfaceWidth / (float)surfaceHeight;
            float right = 1.0f;
            float top = 1.0f;
            if (imageRatio > surfaceRatio) {
                top = surfaceRatio * 1.0f / imageRatio;
            } else {
                // An image narrower than the surface shrinks the width instead, e.g. 900x1600 on
                // 1000x1000 gives right 0.5625.
                right = imageRatio * 1.0f / surfaceRatio;
            }
            imgRect.set(-1 * right, -1 * top, 1 * right, 1 * top);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        lib.render(matrix, imgRect, gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);

        // The surface ratio may have changed, so the letterbox is recomputed.
        updateImgRect();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig)
    {
        // Runs on the GL thread with the new context current, before the listener is told.
        lib.setup();

        if (listener != null) {
            listener.onCreate();
        }
    }
}
