/*
 * Stand-in for Android's media provider (MediaStore), which does not exist under Robolectric, the
 * host this app runs on here. It is a small working replacement: on every query it indexes the files
 * under external storage into an in-memory SQLite table (as the media scanner would) and answers the
 * Images, Audio, Video and Files URIs with their projection, selection, arguments and sort order;
 * a delete removes the matching rows and their files. The start and the tests register it for the
 * "media" authority; the app's manifest does not declare it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaProvider extends ContentProvider {

    private static final int TYPE_NONE = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEO = 3;

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] pairs = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp",
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "m4a", "audio/mp4",
                "aac", "audio/aac", "flac", "audio/flac", "amr", "audio/amr",
                "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "webm", "video/webm",
                "avi", "video/avi",
                "pdf", "application/pdf", "txt", "text/plain", "doc", "application/msword",
                "xml", "text/xml", "html", "text/html", "htm", "text/html",
                "apk", "application/vnd.android.package-archive", "zip", "application/zip"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " artist TEXT, album TEXT, album_id INTEGER, duration INTEGER)");
        return true;
    }

    /** The media type a URI stands for, or -1 for the Files table (every type). */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        if (kind.equals("images")) return TYPE_IMAGE;
        if (kind.equals("audio")) return TYPE_AUDIO;
        if (kind.equals("video")) return TYPE_VIDEO;
        return -1;
    }

    /** Only .../media, .../file and their single rows are indexed tables; thumbnails and album art are not kept. */
    private static boolean isTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.contains("media") || segments.contains("file");
    }

    private static String where(Uri uri, String selection, List<String> args, String[] selectionArgs) {
        StringBuilder sql = new StringBuilder("1");
        int type = mediaType(uri);
        if (type >= 0) {
            sql.append(" AND media_type=?");
            args.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            sql.append(" AND _id=?");
            args.add(last);
        }
        if (selection != null && !selection.trim().isEmpty()) {
            sql.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        return sql.toString();
    }

    /**
     * Rescans storage on every call, so files written or removed directly show at once, unlike
     * MediaStore, which waits for the media scanner.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isTable(uri)) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id", "_data"});
        }
        scan();
        List<String> args = new ArrayList<>();
        String sql = where(uri, selection, args, selectionArgs);
        return db.query("files", projection, sql, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String sql = where(uri, selection, args, selectionArgs);
        String[] whereArgs = args.toArray(new String[0]);
        Cursor cursor = db.query("files", new String[]{"_data"}, sql, whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        return db.delete("files", sql, whereArgs);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        long id = path != null && new File(path).isFile() ? index(new File(path)) : -1;
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Changes nothing and returns 0, unlike MediaStore, which updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Gives null for every URI, unlike MediaStore, which names a type for its tables.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Brings the table in line with the files now under external storage. */
    private void scan() {
        Set<String> present = new HashSet<>();
        walk(Environment.getExternalStorageDirectory(), present);
        Cursor cursor = db.query("files", new String[]{"_data"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if (!present.contains(cursor.getString(0))) {
                db.delete("files", "_data=?", new String[]{cursor.getString(0)});
            }
        }
        cursor.close();
    }

    private void walk(File dir, Set<String> present) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, present);
            } else {
                present.add(child.getAbsolutePath());
                index(child);
            }
        }
    }

    /** Adds or refreshes the row of one file; returns its id. */
    private long index(File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = db.query("files", new String[]{"_id", "_size", "date_modified"}, "_data=?",
                new String[]{path}, null, null, null);
        long id = -1;
        boolean unchanged = false;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
            unchanged = cursor.getLong(1) == file.length() && cursor.getLong(2) == file.lastModified() / 1000;
        }
        cursor.close();
        if (unchanged) {
            return id;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String mime = MIME_TYPES.get(extension);
        int type = mime == null ? TYPE_NONE : mime.startsWith("image/") ? TYPE_IMAGE
                : mime.startsWith("audio/") ? TYPE_AUDIO : mime.startsWith("video/") ? TYPE_VIDEO : TYPE_NONE;
        File parent = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", dot < 0 ? name : name.substring(0, dot));
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", mime);
        values.put("media_type", type);
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ENGLISH).hashCode());
        values.put("bucket_display_name", parent.getName());
        if (type == TYPE_AUDIO || type == TYPE_VIDEO) {
            readMetadata(path, values);
        }
        if (id >= 0) {
            db.update("files", values, "_id=?", new String[]{String.valueOf(id)});
            return id;
        }
        return db.insert("files", null, values);
    }

    private static void readMetadata(String path, ContentValues values) {
        String artist = null;
        String album = null;
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = time == null ? 0 : Long.parseLong(time);
        } catch (RuntimeException e) {
            // not a media file the retriever can read: it keeps the unknown values
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
        values.put("artist", artist == null ? "<unknown>" : artist);
        values.put("album", album);
        values.put("album_id", album == null ? 0 : album.hashCode() & 0x7fffffff);
        values.put("duration", duration);
    }
}
