package com.leaf.filemaster.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Hands files to the apps the user picks in the system chooser.
 */
public class ShareUtils {

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A single file sends its own mime type, or any when the extension is unknown.
        intent.setType(mimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // A null title leaves the chooser its default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The files' mime type when they all have the same one, else any.
     */
    public static void shareFiles(Context context, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
            String mime = mimeType(path);
            type = type == null || type.equals(mime) ? mime : "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(type);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, null));
    }

    private static String mimeType(String path) {
        // With no dot, the whole path becomes the lookup key. ENGLISH keeps lowercasing
        // independent of the device locale: "IMG.JPG" looks up "jpg".
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "*/*" : mime;
    }
}
