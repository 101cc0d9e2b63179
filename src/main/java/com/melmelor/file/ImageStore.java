/*
 * A store for photos and videos in the app's album folder, DCIM/<album name>, accessed through
 * MediaStore. It lists album entries, copies files in using the API-level-specific columns, and
 * overwrites an entry's content. From Android R without all-files access, it finds entries the app
 * cannot write, collects them in uris, duplicates them, and asks for or performs deletion of the
 * originals. Scans run through queryItems with a per-row callback. checkStorageAccess, refresh and
 * migrateUris report to the handler, so setHandler must be called before them.
 */
package com.melmelor.file;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.bms.bmspix.R;
import com.melmelor.util.MiscUtil;
import com.melmelor.toupview.TpLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageStore {
    private static final String TAG = "ImageManager";
    /**
     * Message codes sent to the handler: private media detected, private-media list rebuilt, and
     * migration copying done.
     */
    private static final int MSG_PRIVATE_MEDIA_DETECT  = 1444;
    private static final int MSG_PRIVATE_MEDIA_CHANGED = 1445;
    private static final int MSG_DOWORK_FINISHED       = 1446;

    public enum MediaType { TYPE_IMAGE,TYPE_VIDEO,}
    public interface CursorFilter{
        boolean accept(Cursor cursor);
    }
    /**
     * One album entry. Equality and hashCode use only path and serial, so the uri, selected and
     * marked flags play no part in set or map membership.
     */
    public static class ImageItem {
        boolean selected = false;
        boolean marked = false;
        Uri uri;
        String  path;
        String  name;
        int     serial;
        MediaType type=MediaType.TYPE_IMAGE;

        public ImageItem(Uri iuri, String iname,String ipath) {
            this.uri = iuri;
            this.name = iname;
            this.serial = parseSerial(iname);
            this.path=ipath;
            // Only the exact suffixes ".mp4" and ".MP4" mark a video; a name like "clip.Mp4" stays
            // an image.
            if(iname.endsWith(".mp4")||iname.endsWith(".MP4")) {
                type = MediaType.TYPE_VIDEO;
            }
        }

        /**
         * Takes the first run of digits in the name: "photo12.jpg" gives 12 and a name with no
         * digits gives 0. The long is narrowed to int, so "4294967297" gives 1. A run too long for
         * a long throws, which is logged, and the result stays 0.
         */
        private int parseSerial(String name) {
            int result = 0;
            final Pattern pattern = Pattern.compile("\\d+");
            final Matcher matcher = pattern.matcher(name);
            if (matcher.find()) {
                try {
                    result = (int) Long.parseLong(matcher.group());
                } catch (Exception e) {
                    Log.e(TAG,"getSerialNumberFromString: "+e);
                }
            }
            return result;
        }

        public MediaType getType() {
            return type;
        }
        public String getName() {
            return name;
        }
        public String getPath() {
            return path;
        }
        public int    getSerial() {return serial;}

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || ImageItem.class != o.getClass()) return false;
            final ImageItem i = (ImageItem) o;
            if(i.serial!=this.serial) return false;
            else if(!this.path.equals(i.path)) return false;
            return true;
        }

        public Uri getUri() {
            return uri;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isMarked() {
            return marked;
        }

        @Override
        public int hashCode() {
            return Objects.hash(path,serial);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setMarked(boolean marked) {
            this.marked = marked;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(),"uri:%s\npath:%s\n",uri==null?"null":uri.toString(),path);
        }
    }

    private final ContentResolver resolver;
    private final String  albumName;
    private final String  relativePath;
    private final String  dirPath;
    /**
     * Non-writable album uris found by refresh. The field is replaced on each refresh, and getUris
     * returns this list itself.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    private Handler handler= null;
    public interface ItemFilter{
        boolean accept(ImageItem item);
    }
    public ImageStore(Context context) {
        final Resources resources = context.getResources();
        this.albumName    = resources.getString(R.string.str_app_org);
        // RELATIVE_PATH form used on Q and later; dirPath is the absolute form used for DATA and
        // for on-disk existence checks.
        this.relativePath = Environment.DIRECTORY_DCIM + "/" + this.albumName;
        this.dirPath      = Environment.getExternalStorageDirectory() + File.separator + relativePath;
        this.resolver      = context.getContentResolver();
        final File baseFolder = new File(dirPath);
        if(!baseFolder.exists()) baseFolder.mkdirs();
    }

	@TargetApi(Build.VERSION_CODES.Q)
	private void copyToMediaStoreQ(File src, final String fileName, final Uri /*ImageType*/ uriType) {
        ContentValues itemDetail = new ContentValues();
        itemDetail.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        itemDetail.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        // While IS_PENDING is 1, MediaStore hides the new entry from other apps until writing
        // ends.
        itemDetail.put(MediaStore.Images.Media.IS_PENDING, 1);
        final Uri currentInsert = resolver.insert(uriType, itemDetail);
        //write the file to the entry we are pending on
        try (OutputStream os = resolver.openOutputStream(currentInsert);
             InputStream is = new FileInputStream(src)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e(TAG,"copyToMediaStoreWidthQApi: "+e);
        } finally {
            // Pending is cleared in finally, so the entry is published even when the copy failed
            // part-way.
            itemDetail.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(currentInsert, itemDetail, null, null);
        }
    }

	private void copyToMediaStoreLegacy(File src, final String fileName, final Uri /*ImageType*/ uriType) {
        final ContentValues itemDetail = new ContentValues();
        itemDetail.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        // Before Q, the absolute file path in DATA places the file; no pending state is used.
        itemDetail.put(MediaStore.Images.Media.DATA, dirPath+File.separator+fileName);
        final Uri currentInsert = resolver.insert(uriType, itemDetail);
        //write the file to the inserted entry
        try (final OutputStream os = resolver.openOutputStream(currentInsert);
             final InputStream is  = new FileInputStream(src)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) { os.write(buffer, 0, length); }
        } catch (Exception e) {
            Log.e(TAG,"copyToMediaStoreWithOldApi: "+e);
        }
    }

	/**
	 * Display name from the first row, or null when the query returns no rows.
	 */
	private String queryDisplayName(final Uri uri) {
		final Cursor cursor = resolver.query(uri, null, null, null, null);
		String result=null;
		if(cursor.moveToNext()) result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
		cursor.close();
		return result;
	}
	
	/**
	 * Filesystem path from the DATA column; duplicateUri reads the source file through it.
	 */
	private String queryDataPath(final Uri uri) {
		final Cursor cursor = resolver.query(uri, null, null, null, null);
		String result=null;
		if(cursor.moveToNext()) result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return result;
	}
	
	/**
	 * Column 1 is _ID, as set by the projection in queryItems. Returning true stops the scan at
	 * the first non-writable entry, so have ends true only if such an entry exists.
	 */
	private boolean checkItem(final Uri uri,final AtomicBoolean have,final Cursor cursor){
		final Uri result = ContentUris.withAppendedId(uri, cursor.getInt(1));
        final boolean b=needsPermission(result);
        have.set(b);
		return b;
	}
	
	private boolean collectItem(final ItemFilter filter,final ArrayList<ImageItem> items,final Cursor cursor){
		Uri uri;
		final String fileName,path;
		fileName = cursor.getString(0);
		// The collection is chosen by the same suffix rule as ImageItem, so the id is appended to
		// the images or video collection.
		uri = MediaStore.Images.Media.getContentUri("external");
		if(fileName.endsWith(".mp4")||fileName.endsWith(".MP4")) {
			uri = MediaStore.Video.Media.getContentUri("external");
		}
		uri 	= ContentUris.withAppendedId(uri, cursor.getInt(1));
		path 	= dirPath+File.separator+fileName;
		// Rows whose file no longer exists on disk are deleted from MediaStore instead of being
		// listed.
		if(!new File(path).exists()){
			resolver.delete(uri, null, null);
		}else{
			final ImageItem item = new ImageItem(uri,fileName,path);
			if(null==filter || filter.accept(item)){
				items.add(item);
			}
		}
		// Returning true would make queryItems stop, so false lets every row be visited.
		return false;	//crucial
	}
	
	private boolean collectPrivateUri(final Cursor cursor){
		boolean isVideo = false;
		final String fileName,path;
		fileName = cursor.getString(0);
		path 	 = dirPath+File.separator+fileName;
		Uri 	 uri = MediaStore.Images.Media.getContentUri("external");
		if(fileName.endsWith(".mp4")||fileName.endsWith(".MP4")) {
			uri = MediaStore.Video.Media.getContentUri("external");
			isVideo = true;
		}
		uri 	  = ContentUris.withAppendedId(uri, cursor.getInt(1));
		// Only entries the app cannot write are considered. Videos are always kept, images only if
		// TpLib.IsPrivatePicture accepts the path, and missing files are removed from MediaStore.
		if(needsPermission(uri)) {
			if(new File(path).exists()){
				if(isVideo){
					uris.add(uri);
				}
				else if(TpLib.getInstance().IsPrivatePicture(path))
					uris.add(uri);
			}else resolver.delete(uri,null,null);	
		}
		return false;
	}
	
	private void queryItems(final Uri uri,final String selection,final String[] args,final String order,final CursorFilter filter){
		// The callbacks read columns by these positions: 0 display name, 1 id, 2 MIME type.
		final String[] projections = new String[]{
			MediaStore.MediaColumns.DISPLAY_NAME,	//0
			MediaStore.MediaColumns._ID,			//1
			MediaStore.MediaColumns.MIME_TYPE,		//2
		};
		try{
			final Cursor cursor = resolver.query(uri,projections,selection,args,order);
			while (cursor.moveToNext()) {
				// A callback returning true ends the scan early.
				if(filter.accept(cursor)) break;
			}
			cursor.close();
		}catch(Exception e){
			// Query or callback exceptions are logged, not thrown; callers get whatever was
			// gathered before the failure.
			Log.e(TAG,"loadItem: "+e);
		}
	}
	
    public void deleteImageFile(final ImageItem item) {
        try{
			resolver.delete(item.getUri(), null, null);
		}
		catch(Exception e){
			Log.e(TAG,"deleteImageFileItem: "+e);
		}
	}
	
	/**
	 * Works on the argument, not the uris field. Each delete is tried on its own, so one failure
	 * does not stop the rest; an empty list returns before the sync.
	 */
	public void deleteFiles(final List<Uri> uris) {
		if(uris.isEmpty()) return;
		for(Uri uri : uris){
			try{
				resolver.delete(uri, null, null);
			}
			catch(Exception e){
				Log.e(TAG,"deleteImageFileItem: "+e);
			}
		}
		MiscUtil.syncFileSystem();
	}
	
	public Uri duplicateUri(final Uri uri){
		Uri 	copyUri 	= null;
		final 	String displayName 	= queryDisplayName(uri);
		final 	boolean isVideo = displayName.endsWith(".mp4")||displayName.endsWith(".MP4");
		// The suffix is added to the full name, so "A1.jpg" becomes "A1.jpg_NEW.JPG";
		// restoreDisplayName later removes these 8 characters.
		final 	String newName=displayName+(isVideo?"_NEW.MP4":"_NEW.JPG");
		final ContentValues cv = new ContentValues();
		final int sdk = Build.VERSION.SDK_INT;
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, newName);
		if (sdk < Build.VERSION_CODES.Q) {
			cv.put(MediaStore.Images.Media.DATA, dirPath+File.separator+newName);
		} else {
			cv.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
			cv.put(MediaStore.Images.Media.IS_PENDING,1);
		}
		Uri collection = isVideo?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        copyUri = resolver.insert(collection, cv);
		// The source is read straight from its file path, while the copy is written through the
		// resolver.
		try (InputStream is = new FileInputStream(queryDataPath(uri));
             OutputStream os = resolver.openOutputStream(copyUri)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
		}
		catch(Exception e){
			Log.e(TAG,"duplicate: "+e);
			// A failed copy is dropped and null returned, so migrateUris keeps its original.
			resolver.delete(copyUri, null, null);
			return null;
		} finally {
            // On Q and later, the copy is published by clearing pending once writing ends.
            if (sdk >= Build.VERSION_CODES.Q) {
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(copyUri, cv, null, null);
            }
        }
		return copyUri;
	}
	
	/**
	 * SIZE from the first row, or 0 when the query returns no rows.
	 */
	public long queryFileSize(final Uri uri){
		final Cursor cursor = resolver.query(uri, null, null, null, null);
		long result=0L;
		if(cursor.moveToNext()) result = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
		cursor.close();
		return result;
	}

	/**
	 * Only from R on, and only without all-files access, does this scan the album. It sends
	 * MSG_PRIVATE_MEDIA_DETECT when at least one entry is not writable.
	 */
	public void checkStorageAccess() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager()) {
				final AtomicBoolean have = new AtomicBoolean(false);
				final Uri uri 			 = MediaStore.Files.getContentUri("external");
				queryItems(uri,MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME+" =?",new String[]{albumName},null,cursor->checkItem(uri,have,cursor));
				if(have.get()){
					handler.sendEmptyMessage(MSG_PRIVATE_MEDIA_DETECT);
				}
			}
		}
    }

    /**
     * The legacy path is used below Q and the pending-entry path from Q; the file system is synced
     * afterwards either way.
     */
    public void copyToMediaStore(File src, final String fileName, final Uri /*ImageType*/ uriType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
 			copyToMediaStoreLegacy(src,fileName, uriType);
		} else {
 			copyToMediaStoreQ(src,fileName, uriType);
		}
        MiscUtil.syncFileSystem();
    }

    /**
     * Probes write access by opening and closing a "w" descriptor; any exception means no access.
     * Below R or with all-files access, the result is always false.
     */
    public boolean needsPermission(final Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager()) {
        		try {
            		resolver.openFileDescriptor(uri, "w").close();
            		return false;
        		}
				catch (Exception e){
					return true;
				}
			}
    	}
		return false;
	}

    /**
     * Copies every uri first, then deletes the originals that were copied. The finished message is
     * sent after copying, before any deletion. The returned list holds the copies.
     */
    public List<Uri> migrateUris(final Activity activity,final ArrayList<Uri> uris,int requestCode) throws IntentSender.SendIntentException{
    	// Empty input returns a new empty list without sending any handler message.
    	if(uris.isEmpty()) return new ArrayList<Uri>();
    	final List<Uri> newUris = new ArrayList<>();
    	final ArrayList<Uri> copied = new ArrayList<>();
    	// Example: with three uris where one copy fails, newUris and copied each hold two, and the
    	// failed original is kept.
    	for(Uri uri : uris){
    		final Uri copyUri = duplicateUri(uri);
    		if(null != copyUri){
    			newUris.add(copyUri);
    			copied.add(uri);
    		}
    	}
    	handler.sendEmptyMessage(MSG_DOWORK_FINISHED);
    	if(newUris.isEmpty()){
    		Log.e(TAG,"migrateUris error!");
    		return newUris;
    	}
		MiscUtil.syncFileSystem();
        PendingIntent pi = null;
		final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
        	// From R, deletion needs user consent through a system request built for the copied
        	// originals.
        	pi=MediaStore.createDeleteRequest(resolver, copied);
        }  
        else if (sdk == Build.VERSION_CODES.Q) {
        	try {
            	for (Uri uri : copied) {
                	resolver.delete(uri, null, null);
            	}
            	return newUris;
        	}
			catch (RecoverableSecurityException e) {
        		// On Q, a delete the app may not perform gives a user-action intent instead.
        		// Originals deleted before the exception stay deleted.
        		pi=e.getUserAction().getActionIntent();
			}
        } else {
			// Below Q, originals are deleted directly with no consent step.
			for (Uri uri : copied) {
                resolver.delete(uri, null, null);
            }
			return newUris;
       	}
        // The result arrives in the activity's onActivityResult with requestCode; the copies are
        // returned before the user answers.
        activity.startIntentSenderForResult(pi.getIntentSender(),requestCode,null,0,0,0,null);
        return newUris;
	}

	public ArrayList<ImageItem> loadItems(final ItemFilter filter){
		final ArrayList<ImageItem> items = new ArrayList<>();
		final Uri baseUri = MediaStore.Files.getContentUri("external");
		// Rows are sorted by display name in descending order. A null filter accepts every item.
		queryItems(baseUri,MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME+" =?",new String[]{albumName},MediaStore.MediaColumns.DISPLAY_NAME+" DESC",cursor->collectItem(filter,items,cursor));
    	return items;
	}
	
	public void refresh(){
		// A fresh list is built, so lists obtained earlier from getUris keep their old contents;
		// MSG_PRIVATE_MEDIA_CHANGED is sent after the scan.
		uris = new ArrayList<>();
		final Uri baseUri = MediaStore.Files.getContentUri("external");
		queryItems(baseUri,MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME+" =?",new String[]{albumName},null,cursor -> collectPrivateUri(cursor));
		handler.sendEmptyMessage(MSG_PRIVATE_MEDIA_CHANGED);
	}

	public ArrayList<Uri> getUris() {
		return uris;
	}

	// drops the last 8 characters of the display name
	public void restoreDisplayName(final Uri uri){
		final String oldName = queryDisplayName(uri);
		// "A1.jpg_NEW.JPG" becomes "A1.jpg". Names shorter than 8 characters make substring throw.
		final String newName = oldName.substring(0,oldName.length()-8);
		final ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, newName);
		// The update overload that takes a Bundle exists only from R, so below R the new name is
		// computed but never written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			resolver.update(uri, cv, null);
        }
	}
	
	public void restoreDisplayNames(final List<Uri> uris) {
		// Syncs before renaming, then renames each uri in list order.
		MiscUtil.syncFileSystem();
		for(Uri uri : uris) restoreDisplayName(uri);
    }

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Overwrites the item's MediaStore content with the file's bytes in 1 KB chunks; failures are
	 * logged and leave the entry as far as it was written.
	 */
	public void updateFile(final ImageItem item,final File file){
		try (OutputStream os = resolver.openOutputStream(item.uri);
             InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
		}catch (Exception e) {
            Log.e(TAG,"updateFile: "+e);
        }
	}
}
