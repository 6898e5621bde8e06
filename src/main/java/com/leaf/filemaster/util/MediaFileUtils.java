package com.leaf.filemaster.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.leaf.filemaster.base.LeafApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import superfile.file.manager.R;

public class MediaFileUtils {

    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private static MediaFileUtils instance;

    /**
     * Made on first use; only getPathFromUri needs the instance.
     */
    public static MediaFileUtils getInstance() {
        if (instance == null) {
            instance = new MediaFileUtils();
        }
        return instance;
    }

    /**
     * True for a non-empty path naming an existing regular file.
     */
    public static boolean isFile(String path) {
        // isEmpty covers both null and "".
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * Deletes a file, or a folder with everything in it; true when the path itself was deleted.
     */
    public static boolean deleteRecursively(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or unreadable folder, which is then deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child.getPath());
            }
        }
        // A folder is deleted only once empty, so any child left behind makes this false.
        return file.delete();
    }

    /**
     * Drops the file's row from the media store. The Files table holds every type, so this also
     * covers type 2, which callers give to both music and documents.
     */
    public static void removeFromMediaStore(Context context, File file, int type) {
        // A null context falls back to the application context.
        if (context == null) {
            context = LeafApplication.getAppContext();
        }
        // DATA holds absolute paths, so the file's absolute path is matched.
        context.getContentResolver().delete(FILES_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
    }

    /**
     * Media store rows of the files whose path ends with the given extension, e.g. ".apk".
     */
    public static Cursor queryMediaFiles(Context context, String extension) {
        // SQLite LIKE ignores ASCII case, so ".apk" also matches "x.APK", and folders ending that
        // way.
        return context.getContentResolver().query(FILES_URI, null,
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{"%" + extension}, null);
    }

    /**
     * The file path the media store keeps for a content Uri, or null.
     */
    public String getPathFromUri(Context context, Uri uri) {
        String path = null;
        // The query gives null when the provider is missing or fails.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Hex MD5 of the file's content, or "" when it cannot be read.
     */
    public static String fileMd5(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * What the app may do with the file, e.g. "rw-".
     */
    public static String getPermissionString(File file) {
        // Reflects this app's access, not the file's permission bits.
        return (file.canRead() ? "r" : "-") + (file.canWrite() ? "w" : "-") + (file.canExecute() ? "x" : "-");
    }

    /**
     * Shows the file's type icon; a picture shows itself when showPicture is set.
     */
    public static void setThumbnail(ImageView imageView, File file, boolean showPicture) {
        if (file.isDirectory()) {
            imageView.setImageResource(R.drawable.thumb_dir_icon);
            return;
        }
        String name = file.getName();
        // No dot makes lastIndexOf -1, so the whole name is used: "README" gives "readme".
        // Locale.ENGLISH avoids locale-specific case mapping of letters like I.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        // MimeTypeMap expects a lowercase extension without the dot.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = "";
        }
        // MIME checks come first, so known image, audio and video types win over the extension
        // tests below.
        if (mime.startsWith("image/")) {
            if (showPicture) {
                ImageLoader.getInstance().displayImage("file://" + file.getPath(), imageView);
            } else {
                imageView.setImageResource(R.drawable.thumb_picture_icon);
            }
        } else if (mime.startsWith("audio/")) {
            imageView.setImageResource(R.drawable.thumb_music_icon);
        } else if (mime.startsWith("video/")) {
            imageView.setImageResource(R.drawable.thumb_movies_icon);
        } else if (extension.equals("pdf")) {
            imageView.setImageResource(R.drawable.thumb_pdf_icon);
        } else if (extension.startsWith("doc")) {
            imageView.setImageResource(R.drawable.thumb_word_icon);
        } else if (extension.startsWith("xls")) {
            imageView.setImageResource(R.drawable.thumb_excel_icon);
        } else if (extension.startsWith("ppt")) {
            imageView.setImageResource(R.drawable.thumb_ppt_icon);
        } else if (extension.startsWith("htm")) {
            imageView.setImageResource(R.drawable.thumb_html_icon);
        } else if (extension.equals("xml")) {
            imageView.setImageResource(R.drawable.thumb_xml_icon);
        } else if (extension.equals("apk")) {
            imageView.setImageResource(R.drawable.thumb_app_icon);
        } else if (extension.equals("zip") || extension.equals("gz") || extension.equals("jar")) {
            imageView.setImageResource(R.drawable.thumb_zip_icon);
        } else {
            // Anything unrecognized, including names without an extension, gets the text icon.
            imageView.setImageResource(R.drawable.thumb_text_icon);
        }
    }

    /**
     * {files, folders, total bytes} of the selected paths, as decimal text; a folder's size is
     * that of everything in it.
     */
    public static String[] getSelectionStats(List<String> paths) {
        int files = 0;
        int folders = 0;
        long bytes = 0;
        for (String path : paths) {
            File file = new File(path);
            // A missing path is not a folder, so it counts as a file with 0 bytes.
            if (file.isDirectory()) {
                folders++;
            } else {
                files++;
            }
            bytes += sizeOf(file);
        }
        return new String[]{String.valueOf(files), String.valueOf(folders), String.valueOf(bytes)};
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // An unreadable folder also gives null here, so its own length() is counted instead.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
