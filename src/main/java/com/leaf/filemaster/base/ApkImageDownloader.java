package com.leaf.filemaster.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves "apk://" + path, the APK list's icon address, with the icon held in that archive.
 */
public class ApkImageDownloader extends BaseImageDownloader {

    private static final String APK_SCHEME = "apk://";

    public ApkImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // Any other scheme, such as http or file, goes to the base downloader.
        if (!imageUri.startsWith(APK_SCHEME)) {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
        String path = imageUri.substring(APK_SCHEME.length());
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            // The archive could not be parsed, so there is no icon to serve.
            throw new FileNotFoundException(path);
        }
        ApplicationInfo app = info.applicationInfo;
        // Info read from an archive carries no source path; without these two, loadIcon cannot
        // reach the archive's resources.
        app.sourceDir = path;
        app.publicSourceDir = path;
        Drawable icon = app.loadIcon(pm);
        // Intrinsic size is -1 for drawables without one, and createBitmap rejects sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the icon's transparency; PNG ignores the quality argument.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
