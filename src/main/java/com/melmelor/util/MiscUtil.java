/*
 * Groups small static helpers: running commands through a shell process, round-tripping
 * Parcelables through Base64 text, building thumbnails scaled toward a target size, and formatting
 * a millisecond duration as hours, minutes and seconds. The image path measures a file before
 * decoding it at a power-of-two reduced size. Video thumbnails come from the platform first and
 * fall back to a temporary cover image produced through TpLib. TimeFormatter keeps one static
 * builder, formatter and argument array that every call reuses.
 */
package com.melmelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.melmelor.file.ImageStore;
import com.melmelor.toupview.TpLib;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

public class MiscUtil {
	
    /**
     * Starts the given shell, writes each non-null command on its own line followed by exit, and
     * returns the shell's exit code. Returns -1 when no commands are given or any step throws;
     * e.g. runShellCommands("sh", "sync") writes "sync\nexit\n".
     */
    public static int runShellCommands(String shell, String... commands) {
        if (commands == null || commands.length == 0) {
            return -1;
        }
        
        int result = -1;
        Process process = null;
        DataOutputStream dos = null;
        
        try {
            process = Runtime.getRuntime().exec(shell);
            dos = new DataOutputStream(process.getOutputStream());
            
            StringBuilder sb = new StringBuilder("");
            for (String cmd : commands) {
                if (cmd != null) {
                    sb.append(cmd).append("\n");
                }
            }
            
            dos.write(sb.toString().getBytes());
            dos.flush();
            // Without the trailing exit the shell keeps reading its input, and waitFor would block
            // because the stream is only closed afterwards.
            dos.writeBytes("exit\n");
            dos.flush();
            
            result = process.waitFor();
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignored) {}
            }
            if (process != null) {
                process.destroy();
            }
        }
        
        return result;
    }

	public static String parcelToBase64(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // marshall copies the written bytes out, so the parcel can be recycled before encoding.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
	
	public static int syncFileSystem() {
		return MiscUtil.runShellCommands("sh", new String[]{"sync"});
	}
	
	public static Parcel bytesToParcel(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end of the data; rewinding to 0 lets the
		// creator read from the first field.
		parcel.setDataPosition(0);
		return parcel;
	}
	
	public static <T> T base64ToParcelable(String base64Str, Parcelable.Creator<T> creator) {
        if (base64Str == null || "".equals(base64Str)) {
            return null;
        }
        byte[] bytes = Base64.decode(base64Str, Base64.DEFAULT);
        Parcel parcel = bytesToParcel(bytes);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

	public static class ThumbnailLoader {
		public static Bitmap decodeSampledBitmap(String imagePath, Size targetSize) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			// The first pass decodes only the bounds into outWidth and outHeight, so no full-size
			// bitmap is allocated before the sample size is known.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			ThumbnailLoader.computeSampleSize(targetSize, options);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(imagePath, options);
		}
		
		/**
		 * Doubles the sample size until the reduced width fits the target width and the reduced
		 * pixel count fits the target area. E.g. 1920x1080 into 320x240: 960x540, then 480x270,
		 * then 240x135 passes both tests, giving inSampleSize 8. A null target leaves the default
		 * sample size, so the image decodes at full size.
		 */
		private static void computeSampleSize(Size targetSize, BitmapFactory.Options bmpOptions) {
			if (targetSize == null) {
				return;
			}
			int preW = bmpOptions.outWidth;
			int preH = bmpOptions.outHeight;
			int sample = 1;
			while ( preW > targetSize.getWidth()
				|| preW * preH > targetSize.getWidth() * targetSize.getHeight() ) {
					sample *= 2;
					preW /= 2;
					preH /= 2;
			}
			bmpOptions.inSampleSize = sample;
		}
		
		public static Bitmap loadThumbnail(ImageStore.ImageItem imageItem, Size targetSize) {
			Bitmap preview;
			ImageStore.MediaType mediaType = imageItem.getType();
			String imagePath = imageItem.getPath();
			if (mediaType == ImageStore.MediaType.TYPE_VIDEO) {
				preview = ThumbnailLoader.loadVideoThumbnail(imagePath, targetSize);
			} else {
				preview = ThumbnailLoader.decodeSampledBitmap(imagePath, targetSize);
			}
			return preview;
		}
		
		@Deprecated
		private static Bitmap createVideoPreview(String videoPath, Size targetSize) {
			Bitmap bitmap = null;
			try {
				// MINI_KIND is requested when a target size is given, FULL_SCREEN_KIND otherwise;
				// a RuntimeException leaves the result null.
				bitmap = targetSize != null ? ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND) : ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			}
			catch (RuntimeException runtimeException) {
				Logger.getInstance().setTag("BITMAP").log("loadVideoPreview: failed", videoPath);
			}
			return bitmap;
		}
		
		public static Bitmap loadVideoThumbnail(String filePath, Size targetSize) {
			Bitmap preview = null;
			boolean thumbWorked = false;
			preview = ThumbnailLoader.createVideoPreview(filePath, targetSize);
			if (preview == null) {
				// Fallback: TpLib.readTag is given a cover path beside the video; when it returns
				// true, that file is decoded at the target size and then deleted.
				String coverPath = filePath + "_cover.jpg";
				thumbWorked = TpLib.readTag(filePath, coverPath);
				if (thumbWorked) {
					preview = ThumbnailLoader.decodeSampledBitmap(coverPath, targetSize);
					new File(coverPath).delete();
				}
			}
			return preview;
		}
	}
	
    public static class TimeFormatter {
        private static final StringBuilder builder;
        private static final Formatter formatter;
        private static final Object[] args;

        static {
            builder = new StringBuilder();
            Locale locale = Locale.getDefault();
            formatter = new Formatter(builder, locale);
            args = new Object[3];
        }

        public static String formatDuration(long durationMs) {
            // Clears the text left by the previous call, because the shared Formatter appends to
            // this same builder.
            builder.setLength(0);
            // E.g. 3725000 ms gives 3725 s, then 1 hour, 2 minutes and 5 seconds, formatted as
            // "01:02:05"; hours are not wrapped, so 100 hours print as three digits.
            long totalSec = durationMs / 1000L;
			
            args[0] = totalSec / 3600L;
            totalSec %= 3600L;
            
			args[1] = totalSec / 60L;
            totalSec %= 60L;
            args[2] = totalSec % 60L;
            
            return formatter.format("%1$02d:%2$02d:%3$02d", args).toString().trim();
        }
    }
}
