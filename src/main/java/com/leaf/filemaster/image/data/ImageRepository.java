/*
 * Lazily created singleton that lists images from the external MediaStore. Bucket and all-image
 * queries run through readImages, which keeps only rows whose DATA path passes
 * MediaFileUtils.isFile and fills in just the path. Duplicate images are built from
 * DuplicateImageManager records instead of a query. Every method returns a list, empty when
 * nothing matches.
 */
package com.leaf.filemaster.image.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.image.bean.ImageItem;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageRepository {

    /**
     * Created on the first getInstance call and kept for the life of the process, holding the
     * application context rather than any activity.
     */
    private static ImageRepository instance = null;

    Context context;

    private ImageRepository() {
        context = LeafApplication.getAppContext();
    }

    public static ImageRepository getInstance() {
        if (instance == null) {
            instance = new ImageRepository();
        }
        return instance;
    }

    public List<ImageItem> getImagesInBucket(int bucketId) {
        // The int id is concatenated straight into the SQL selection, for example "bucket_id =
        // 12345", with no selection arguments.
        String selection = MediaStore.Images.Media.BUCKET_ID + " = " + bucketId;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        List<ImageItem> images = readImages(cursor);

        // readImages already closes a cursor that had rows; this also closes a cursor that came
        // back empty.
        if (cursor != null) {
            cursor.close();
        }

        return images;
    }

    /**
     * Each record becomes an item whose path is the record's name, with the record itself
     * attached; null or empty record lists give an empty list.
     */
    public List<ImageItem> getDuplicateImages() {
        List<ImageItem> images = new  ArrayList<ImageItem> ();
        List<RecycleRecord> records = DuplicateImageManager.getImageList();
        if (records != null && records.size() > 0) {
            for (RecycleRecord record : records) {
                ImageItem item = new ImageItem();
                item.path = record.name;
                item.recycleItem = record;
                images.add(item);
            }
        }
        return images;
    }

    /**
     * Lists every external image, most recently modified first, with no bucket filter.
     */
    public List<ImageItem> getImagesByModified() {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        List<ImageItem> images = readImages(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return images;
    }

    /**
     * Reads the images from a cursor.
     *
     * @param cursor Cursor of the images to read.
     * @return List of images read from a cursor.
     */
    public List<ImageItem> readImages(Cursor cursor) {
        // Null or zero-row cursors give an empty list without being moved.
        List<ImageItem> images = new ArrayList<ImageItem>();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Only path is set on each item; title, bucket and size fields keep their defaults.
            do {
                ImageItem image = new ImageItem();
                image.path = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                if (MediaFileUtils.isFile(image.path)) {
                    // add a valid file
                    images.add(image);
                }
            } while (cursor.moveToNext());
            // The cursor is closed here, so callers must not read it after this method returns.
            cursor.close();
        }

        return images;
    }
}
