/*
 * A page view showing one image with an annotation layer drawn over it. Zoom and pan gestures move
 * the bitmap view first, and the graphic layer then copies its scale and translation so shapes
 * stay aligned. When a bitmap arrives, annotations are read from the image file and sized to that
 * bitmap. The two save methods write to the file returned by MyApp.getFirstImageFile: one draws
 * annotations into a decoded copy, the other copies the original bytes and stores annotations as
 * EXIF. Each then passes the current item and that file to MyApp.fileManager.updateFile.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.bms.bmspix.R;
import com.melmelor.MyApp;
import com.melmelor.shape.Shape;
import com.melmelor.toolbar.GraphicLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class ImagePageView extends AbstractPageView {
	private static final String TAG = "ImagePage";
	private GraphicLayer graphicLayer;
	private BitmapView bitmapView;
    private final ExifAnnotationIo.ImageScale layerInfo = new ExifAnnotationIo.ImageScale();
	
	public ImagePageView(Context context) {
		super(context);
		final LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.page_view, this, true);
		bindViews();
	}

	private void bindViews(){
		bitmapView    = findViewById(R.id.bitmapview);
		graphicLayer  = findViewById(R.id.imggraphicview);
	}

	/**
	 * True exactly when the image's left edge is at or right of the view's left edge. With a view
	 * 1000 wide, left 0 and right 1500 gives true, while left -200 and right 1300 gives false.
	 */
	private boolean atLeftEdge() {
        final RectF rectF = bitmapView.getMatrixRectF();
        int width = getWidth();
        if (rectF.width() > width
                && rectF.left < 0
                && rectF.right > width) {
            return false;
        }
        return rectF.left >= 0;
    }
    
    /**
     * Mirror of atLeftEdge: true when the image's right edge is at or left of the view width. With
     * a view 1000 wide, right 1000 gives true and right 1300 gives false.
     */
    private boolean atRightEdge() {
        final RectF rectF = bitmapView.getMatrixRectF();
        final int width = getWidth();
        if (rectF.width() > width
                && rectF.left < 0
                && rectF.right > width) {
            return false;
        }
        return rectF.right <= width;
    }

	/**
	 * Reads a static command history on GraphicLayer, so the answer is shared by every page rather
	 * than being per view.
	 */
	@Override
	public boolean hasUnsavedChanges() {
		return GraphicLayer.commands.hasChanges();
	}

	/**
	 * In edit mode, ancestors are told not to intercept, so drawing gestures reach the layer.
	 * Otherwise interception is allowed and false is returned, so no child view receives the
	 * event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isEditable()) {
			requestDisallowInterceptTouchEvent(true);
			return super.dispatchTouchEvent(ev);
		}
		else{
			requestDisallowInterceptTouchEvent(false);
			return false;
		}
	}

	/**
	 * dx of 0 always gives false; a positive dx needs the right edge reached and a negative dx
	 * needs the left edge reached.
	 */
	@Override
	public boolean shouldInterceptDrag(float dx, MotionEvent ev) {
    	return (dx > 0 && atRightEdge()) || (dx < 0 && atLeftEdge());
	}

	@Override
	public void onBitmapLoaded(Object... objs) {
		// objs[0] is a Bitmap, or null when the image did not decode. Annotations are read from
		// the file at the current path and sized to this bitmap's width and height.
		final Bitmap bmp = (Bitmap)objs[0];
		if (null == bmp) return;
        // The same layerInfo instance is passed to loadAnnotations and then to the layer, and the
        // bitmap's own width and height set the annotation coordinate space.
        final List<Shape> shapes = ExifAnnotationIo.loadAnnotations(currentItem.getPath(), bmp.getWidth(), bmp.getHeight(), layerInfo);
        graphicLayer.setLayerInfo(layerInfo);
        graphicLayer.setImageSize(bmp.getWidth(), bmp.getHeight(), bmp.getWidth());
        graphicLayer.setGraphicList(shapes);	
	}

	/**
	 * Leaves edit mode and resets both matrices, so a reused page starts unzoomed.
	 */
	@Override
	public void recycle() {
        setEdit(false);
        onPageShown();
	}

	public BitmapView getBitmapView() {
		return bitmapView;
	}

	public GraphicLayer getGraphicLayer() {
		return graphicLayer;
	}

	@Override
	public void onDoubleTap() {
		onPageShown();
	}

	@Override
	public void onScale(float scale, float pivotX, float pivotY) {
		// Order matters: the layer reads the bitmap view's scale and translation only after zoomAt
		// has changed them, so swapping the lines would leave the layer one step behind.
		bitmapView.zoomAt(scale, pivotX, pivotY);
        graphicLayer.zoomAt(bitmapView.getScale(), bitmapView.getTranslation());
	}

	@Override
	public void onPageShown() {
		graphicLayer.resetMatrix();
        bitmapView.resetMatrix();
	}

	@Override
	public void onScroll(float dx, float dy) {
		bitmapView.panBy(dx, dy);
        graphicLayer.zoomAt(bitmapView.getScale(), bitmapView.getTranslation());	
	}

	@Override
	public void setThumbnail(Bitmap bitmap){
		bitmapView.setImageBitmap(bitmap);
	}

	/**
	 * The layer takes clicks only while editable; leaving edit mode also clears any selection.
	 * postInvalidate schedules a redraw.
	 */
	public void setEditable(boolean b) {
		graphicLayer.setClickable(b);
        if (!b) graphicLayer.clearSelection();
        graphicLayer.postInvalidate();
	}

	public void clearLayer(){
		graphicLayer.reloadGraphics();
	}

	public void saveEdited(){
		final File file = MyApp.getFirstImageFile();
		final BitmapFactory.Options opt = new BitmapFactory.Options();
        // inMutable makes decodeFile return a bitmap whose pixels can be drawn on.
        opt.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(currentItem.getPath(),opt);
		// If decoding fails, nothing is written and the file manager is not called.
		if(null!=bitmap){
			ExifAnnotationIo.saveAnnotatedImage(bitmap,bitmap.getWidth(),bitmap.getHeight(),file,graphicLayer.getGraphicList(),graphicLayer.getScale(),graphicLayer.getUnit());
			MyApp.fileManager.updateFile(currentItem,file);
		}
	}
    public void saveOriginalCopy(){
		final File file = MyApp.getFirstImageFile();
	    try (final FileOutputStream os = new FileOutputStream(file);
             final InputStream is  = getContext().getContentResolver().openInputStream(currentItem.uri)) {
            final byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the 1 KB copy loop.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
		}
		catch(Exception ex){
			// Any failure in opening or copying skips the EXIF write and the file-manager update.
			Log.e(TAG,"saveWithLayer: "+ex);
			return;
		}
        final BitmapFactory.Options opt=new BitmapFactory.Options();
		// inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(),opt);
        final int width=opt.outWidth,height=opt.outHeight;    
		// The copied file's own dimensions are passed for both size pairs, since the image is not
		// rescaled.
		ExifAnnotationIo.writeExif(width,height,width,height,file.getAbsolutePath(), graphicLayer.getGraphicList(), graphicLayer.getScale(), graphicLayer.getUnit());
		MyApp.fileManager.updateFile(currentItem,file);
	}

	public void commitEdits() {
		graphicLayer.backupGraphics();
	}
}
