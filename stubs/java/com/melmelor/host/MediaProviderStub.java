/*
 * Host stand-in for Android's media provider (MediaStore, authority "media") under Robolectric,
 * which has none. Register it in a test with Robolectric.setupContentProvider(MediaProviderStub.class, "media").
 *
 * Serves content://media/<volume>/images/media, .../video/media and .../file, each optionally with
 * "/<id>" appended; <volume> is any name ("external", "external_primary", ...). All three share one
 * SQLite table, as in the real provider: images and video are the rows with media_type 1 and 3.
 * A row's file is <external storage>/<relative_path><_display_name>, and _data holds that path.
 * Columns: _id, _display_name, relative_path, _data, mime_type, media_type, bucket_display_name
 * (last folder of relative_path), _size (file length, taken on insert and update), is_pending and
 * owner_package_name (the inserting package unless given, so a run can make rows of another app).
 * As on Android 11+: a row of another owner opens for writing only with all-files access (else
 * SecurityException); MediaStore.createDeleteRequest/createWriteRequest (call()) return a consent
 * PendingIntent, and consent(allow) is the user's answer to the last one.
 * Not served: hiding of pending rows, name collision suffixes.
 */
package com.melmelor.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaProviderStub extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;
    private static MediaProviderStub consentHost;
    private static String consentMethod;
    private static final List<Uri> consentUris = new ArrayList<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " relative_path TEXT, _data TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                + " bucket_display_name TEXT, _size INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, owner_package_name TEXT)");
        return true;
    }

    /** media_type the URI's collection stands for: 1 images, 3 video, 0 files. */
    private static int mediaType(Uri uri) {
        final List<String> s = uri.getPathSegments();
        final String kind = s.size() > 1 ? s.get(1) : "";
        final int type = kind.equals("images") ? 1 : kind.equals("video") ? 3 : kind.equals("file") ? 0 : -1;
        if (type < 0 || s.size() > (type == 0 ? 3 : 4) || (type > 0 && (s.size() < 3 || !s.get(2).equals("media"))))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return type;
    }

    /** The row id in an item URI, or null for a collection URI. */
    private static String itemId(Uri uri) {
        final int n = uri.getPathSegments().size();
        return n == (mediaType(uri) == 0 ? 3 : 4) ? uri.getLastPathSegment() : null;
    }

    /** Adds the URI's own conditions (collection, id) in front of the caller's selection; args collects their values. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        final List<String> parts = new ArrayList<>();
        final int type = mediaType(uri);
        if (type > 0) { parts.add("media_type=?"); args.add(String.valueOf(type)); }
        final String id = itemId(uri);
        if (id != null) { parts.add("_id=?"); args.add(id); }
        if (selection != null && !selection.isEmpty()) parts.add("(" + selection + ")");
        if (selectionArgs != null) for (String a : selectionArgs) args.add(a);
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private static String mimeOf(String name, int type) {
        final int dot = name.lastIndexOf('.');
        final String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("mp4")) return "video/mp4";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("png")) return "image/png";
        return type == 1 ? "image/jpeg" : type == 3 ? "video/mp4" : "application/octet-stream";
    }

    /** Derives _data and bucket_display_name from name and relative path (or those two from a given _data). */
    private static void placeFile(ContentValues row) {
        final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String data = row.getAsString("_data");
        if (data != null) {
            final File f = new File(data);
            final String parent = f.getParentFile().getAbsolutePath();
            row.put("_display_name", f.getName());
            row.put("relative_path", parent.startsWith(root + "/") ? parent.substring(root.length() + 1) : "");
        }
        String rel = row.getAsString("relative_path");
        if (!rel.isEmpty() && !rel.endsWith("/")) rel += "/";
        row.put("relative_path", rel);
        final String trimmed = rel.isEmpty() ? "" : rel.substring(0, rel.length() - 1);
        row.put("bucket_display_name", trimmed.substring(trimmed.lastIndexOf('/') + 1));
        row.put("_data", root + "/" + rel + row.getAsString("_display_name"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final List<String> args = new ArrayList<>();
        final String w = where(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        final String id = itemId(uri);
        if (id == null) return null;
        try (Cursor c = db.query(TABLE, new String[]{"mime_type"}, "_id=?", new String[]{id}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int type = mediaType(uri);
        if (itemId(uri) != null) throw new IllegalArgumentException("Insert into item URI " + uri);
        final ContentValues row = new ContentValues(values);
        if (row.getAsString("_display_name") == null && row.getAsString("_data") == null)
            row.put("_display_name", String.valueOf(System.currentTimeMillis()));
        if (row.getAsString("relative_path") == null)
            row.put("relative_path", type == 1 ? "Pictures/" : type == 3 ? "Movies/" : "Download/");
        placeFile(row);
        if (row.getAsString("mime_type") == null) row.put("mime_type", mimeOf(row.getAsString("_display_name"), type));
        final String mime = row.getAsString("mime_type");
        row.put("media_type", type > 0 ? type : mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0);
        row.put("_size", new File(row.getAsString("_data")).length());
        if (row.getAsString("owner_package_name") == null) row.put("owner_package_name", getContext().getPackageName());
        final long id = db.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** Applies the values to each matching row; a new name or folder moves the row's file along. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor c = query(uri, new String[]{"_id", "_display_name", "relative_path", "_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                final ContentValues row = new ContentValues(values);
                if (row.getAsString("_display_name") == null) row.put("_display_name", c.getString(1));
                if (row.getAsString("relative_path") == null) row.put("relative_path", c.getString(2));
                placeFile(row);
                final File old = new File(c.getString(3)), now = new File(row.getAsString("_data"));
                if (!now.equals(old) && old.exists()) {
                    now.getParentFile().mkdirs();
                    old.renameTo(now);
                }
                row.put("_size", now.length());
                count += db.update(TABLE, row, "_id=?", new String[]{c.getString(0)});
            }
        }
        return count;
    }

    /** Deletes the matching rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final List<String> args = new ArrayList<>();
        final String w = where(uri, selection, selectionArgs, args);
        final String[] a = args.toArray(new String[0]);
        try (Cursor c = db.query(TABLE, new String[]{"_data"}, w, a, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(TABLE, w, a);
    }

    /** Opens the row's file; modes with "w" create it and its folders. Mode bits follow ParcelFileDescriptor.parseMode ("w" does not truncate, "wt" does). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (itemId(uri) == null) throw new FileNotFoundException("Not an item URI: " + uri);
        final String path;
        try (Cursor c = query(uri, new String[]{"_data", "owner_package_name"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No row for " + uri);
            path = c.getString(0);
            if (mode.contains("w") && !getContext().getPackageName().equals(c.getString(1)) && !Environment.isExternalStorageManager())
                throw new SecurityException(getContext().getPackageName() + " has no access to " + uri);
        }
        final File file = new File(path);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaStore.createDeleteRequest/createWriteRequest: keeps the request and returns the consent screen's PendingIntent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.equals("create_delete_request") && !method.equals("create_write_request")) return null;
        final ClipData clip = extras.getParcelable("clip_data");
        consentHost = this;
        consentMethod = method;
        consentUris.clear();
        for (int i = 0; i < clip.getItemCount(); i++) consentUris.add(clip.getItemAt(i).getUri());
        final Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                new Intent("android.provider.action." + method.toUpperCase(Locale.ROOT)), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The user's answer to the last consent request. Allow carries it out as the host does (the rows and files
     * are deleted, or the app may write them); returns the result code the host sends back to the activity. */
    public static int consent(boolean allow) {
        if (!allow) return Activity.RESULT_CANCELED;
        final ContentValues owner = new ContentValues();
        owner.put("owner_package_name", consentHost.getContext().getPackageName());
        for (Uri uri : consentUris) {
            if (consentMethod.equals("create_delete_request")) consentHost.delete(uri, null, null);
            else consentHost.update(uri, owner, null, null);
        }
        return Activity.RESULT_OK;
    }
}
