/*
 * A disk-backed bitmap cache built on DiskLruCache, where each cache entry stores one JPEG-encoded
 * bitmap. put removes any existing entry, then writes a new one through an editor and commits it
 * only if compression succeeded. get decodes stream 0 of the entry's snapshot back into a Bitmap.
 * md5Key turns a URL into a lowercase hex string that callers can use as a key. I/O failures are
 * logged and never rethrown.
 */
package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class BitmapDiskCache{
	private static final String TAG = "TpDiskLruCache";
	private DiskLruCache diskCache=null;
	
	BitmapDiskCache(final File directory){
		try {
            // App version 1, one value per entry (always read and written at index 0), and a size
            // cap of 20L*1024*1024 = 20,971,520 bytes, past which least recently used entries are
            // evicted.
            diskCache = DiskLruCache.open(directory, 1, 1, 20L * 1024 * 1024);
        } catch (IOException e) {
            Log.e(TAG, "constructor :"+Arrays.toString(e.getStackTrace()));
        }
	}
	
	private static String toHexString(final byte[] data) {
    	final StringBuilder builder = new StringBuilder();
    	for (int i = 0,len=data.length; i <len; i++) {
        	// Masking with 0xFF maps a negative byte such as -1 to 255 instead of a negative int.
        	final int b = data[i]&0xFF;
        	final String hexString = Integer.toHexString(b);
        	// Values below 16 give a single hex digit, so a zero is prepended: 0x0A becomes "0a".
        	// A 16-byte MD5 digest therefore always yields 32 characters.
        	if (hexString.length() == 1) builder.append('0');
        	builder.append(hexString);
    	}
    	return builder.toString();
	}
	
	static String md5Key(final String url) {
		final String key;
		byte[] md5;
    	try {
        	MessageDigest mDigest = MessageDigest.getInstance("MD5");
        	// getBytes() uses the platform default charset, so the digest depends on it for
        	// non-ASCII URLs.
        	mDigest.update(url.getBytes());
        	md5 = mDigest.digest();
        	key = toHexString(md5);
    	} catch (NoSuchAlgorithmException e) {
        	// Fallback key is the decimal String.hashCode, which can start with '-' and is far
        	// more collision-prone than the digest.
        	return String.valueOf(url.hashCode());
    	}
    	return key;
	}
	
	public void close(){
		try {
            diskCache.close();
        } catch (IOException e) {
            Log.e(TAG, "close: "+ Arrays.toString(e.getStackTrace()));
        }
	}
	
	public void flush(){
		try {
            diskCache.flush();
        } catch (IOException e) {
            Log.e(TAG, "flush: "+ Arrays.toString(e.getStackTrace()));
        }
	}
	
	public Bitmap get(final String url) {
		Bitmap bitmap = null;
        DiskLruCache.Snapshot outSnapshot = null;
        try {
            outSnapshot = diskCache.get(url);
        } catch (IOException e) {
           Log.e(TAG, "get: "+ Arrays.toString(e.getStackTrace()));
        }
        // A miss and a failed lookup both return null.
        if(null==outSnapshot) return bitmap;
		final InputStream in = outSnapshot.getInputStream(0);
        bitmap = BitmapFactory.decodeStream(in);
        outSnapshot.close();
        return bitmap;
    }

    public void put(final String url,final Bitmap bitmap) {
        try {
			// The snapshot is closed before remove, so the old entry is dropped rather than edited
			// in place.
			final DiskLruCache.Snapshot oldSnapshot = diskCache.get(url);
			if (null != oldSnapshot) {
				oldSnapshot.close();
				diskCache.remove(url);
			}
            final DiskLruCache.Editor outEditor = diskCache.edit(url);
			final OutputStream out = outEditor.newOutputStream(0);
			// Quality 100 is the maximum JPEG quality; the stream is closed before commit or
			// abort.
			final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			// Only a successful compress is committed; abort discards the partial write so no
			// truncated JPEG stays in the cache.
			if (compressed) {
				outEditor.commit();
			} else {
				outEditor.abort();
			}
		}catch (IOException e) {
			Log.e(TAG, "put: " + Arrays.toString(e.getStackTrace()));
		}
    }
}
