/*
 * Groups similar photos from the device's Camera bucket. loadCameraImages reads that bucket from
 * MediaStore into records, and findDuplicates gives each record a fingerprint, taken from
 * DuplimageDao by the MD5 of the path or else computed by PerceptualHash, while reporting
 * progress. groupSimilar then compares every pair and builds the groups, using each record's
 * status field as its group id. Two static fields hold the latest image and duplicate lists that
 * callers set and read.
 */
package com.leaf.filemaster.duplimage.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.databases.duplimage.DuplimageDao;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds similar images.
 * Every image gets an average-hash fingerprint (taken from the database cache or computed),
 * then two images whose fingerprints have a hamming distance below the threshold of the
 * PerceptualHash class are put into the same group.
 * Smaller hamming distance indicates similar images.
 */
public class DuplicateImageManager {
    /**
     * Process-wide holders that are null until set; each getter returns the same list reference
     * that was set last, with no copy.
     */
    private static List<RecycleRecord> imageList = null;
    private static List<RecycleRecord> duplicateList = null;

    public static List<RecycleRecord> getDuplicateList() {
        return duplicateList;
    }

    public static void setDuplicateList(List<RecycleRecord> list) {
        duplicateList = list;
    }

    public static List<RecycleRecord> getImageList() {
        return imageList;
    }

    public static void setImageList(List<RecycleRecord> list) {
        imageList = list;
    }

    /**
     * load the images of the "Camera" bucket, newest first
     */
    public static List<RecycleRecord> loadCameraImages() {
        Context context = LeafApplication.getAppContext();
        List<RecycleRecord> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // A null projection asks for all columns, the selection matches the bucket name
            // "Camera" exactly, and rows come back newest-added first.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
                    new String[]{"Camera"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // getColumnIndexOrThrow throws if a column is missing; the catch below then
                    // ends the loop and the records built so far are returned.
                    String imgName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    long imgSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    long imgAddDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                    RecycleRecord record = new RecycleRecord();
                    // name receives the DATA column, which is the file path that findDuplicates
                    // hashes and uses as the cache key, while path receives the display name.
                    record.path = imgName;
                    record.name = imgPath;
                    record.size = imgSize;
                    record.dateAdded = imgAddDate;
                    record.position = 1;
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * compute the fingerprint of every image, reporting the progress, then group the similar ones
     *
     * @param fileBeans images to check
     * @return groups of similar images, or null if there are fewer than two images or no fingerprint
     */
    public static List<List<RecycleRecord>> findDuplicates(List<RecycleRecord> fileBeans, DuplicateListener listener) {
        // Stays null when there are fewer than two records or none gets a fingerprint; otherwise
        // it is groupSimilar's list, which is empty if no pair is similar.
        List<List<RecycleRecord>> result = null;
        if (fileBeans != null && fileBeans.size() > 1) {
            RecycleRecord image;
            String fingerPrint;
            String imagePath;

            int fileSize = fileBeans.size();
            List<RecycleRecord> hashedImages = new ArrayList<>();

            for (int i = 0; i < fileSize; ++i) {
                image = fileBeans.get(i);
                if (image != null) {
                    imagePath = image.name;
                    // A cached fingerprint is looked up by the MD5 of the path string, and the
                    // image is decoded and hashed only when the lookup is null or empty; this
                    // method does not store computed hashes.
                    fingerPrint = DuplimageDao.getFingerprint(LeafApplication.getAppContext(), FormatUtils.md5(imagePath));
                    if (TextUtils.isEmpty(fingerPrint)) {   //数据库不存在才计算
                        fingerPrint = PerceptualHash.computeHash(imagePath);
                    }

                    // listener must be non-null. Progress is reported for each non-null record
                    // before that record counts as done, so 5 records give 0, 20, 40, 60, 80 and
                    // never 100.
                    listener.onProgress((i * 100) / fileSize);
                    if (!TextUtils.isEmpty(fingerPrint)) {
                        // The extension field carries the fingerprint to groupSimilar, which
                        // compares only records whose extension is non-empty.
                        image.extension = fingerPrint;
                        hashedImages.add(image);
                    }
                }
            }

            if (hashedImages != null && hashedImages.size() >= 1) {
                // groupSimilar receives every record and skips null records and those with an
                // empty extension.
                result = groupSimilar(fileBeans, fileSize);
            }
        }
        return result;
    }

    /**
     * 图片智能分组
     * Compares every pair of images; similar pairs are put into a group, and two groups
     * that turn out to be similar are merged.
     *
     * @param fileBeans images with fingerprints
     * @param size      number of images to compare
     * @return the groups of similar images
     */
    private static List<List<RecycleRecord>> groupSimilar(List<RecycleRecord> fileBeans, int size) {
        List<List<RecycleRecord>> groups = new ArrayList<>();
        Map<Integer, List<RecycleRecord>> groupMap = new HashMap<Integer, List<RecycleRecord>>();

        List<RecycleRecord> subList = null;
        RecycleRecord fileBean1, fileBean2;
        int nextGroupId = 1;
        // Each unordered pair (i < j) is compared exactly once, so 4 images give 6 comparisons.
        for (int i = 0; i < size - 1; ++i) {
            for (int j = i + 1; j < size; ++j) {
                fileBean1 = fileBeans.get(i);
                fileBean2 = fileBeans.get(j);

                if (fileBean1 == null || fileBean2 == null) {
                    continue;
                }

                if(TextUtils.isEmpty(fileBean1.extension)  || TextUtils.isEmpty(fileBean2.extension)) {
                    continue;
                }
                // A pair counts as similar only when the distance is strictly below the threshold,
                // so with the threshold still 0 every pair is skipped. hammingDistance counts
                // differing hex characters over the first string's length and needs the second
                // string to be at least that long; computed fingerprints are 80 characters (16x20
                // bits).
                if (PerceptualHash.hammingDistance(fileBean1.extension, fileBean2.extension) >= PerceptualHash.getDistanceThreshold()) {
                    continue;
                }

                // status is the group id: 0 or below means ungrouped, so records must enter with
                // such a status to be treated as new. Ids start at 1 and only grow, so a removed
                // id is never reused. When neither record is grouped, a new group is opened with
                // both.
                if (fileBean1.status <= 0 && fileBean2.status <= 0) {       //没有分组 新封装分组
                    subList = new ArrayList<>();
                    fileBean1.status = nextGroupId;
                    fileBean2.status = nextGroupId;
                    subList.add(fileBean1);
                    subList.add(fileBean2);

                    groupMap.put(nextGroupId, subList);
                    ++nextGroupId;
                } else if (groupMap.containsKey(fileBean1.status) && groupMap.containsKey(fileBean2.status)) {       //两个都分过组
                    int group1 = fileBean1.status;
                    int group2 = fileBean2.status;
                    List<RecycleRecord> subList1 = groupMap.get(group1);
                    List<RecycleRecord> subList2 = groupMap.get(group2);
                    // When both lists are the same object, the two records are already in one
                    // group and nothing changes.
                    if (subList2 != null && subList1 != subList2) {
                        for (RecycleRecord item : subList2) {
                            if (!subList1.contains(item)) {
                                subList1.add(item);
                            }
                            item.status = group1;
                        }
                        groupMap.remove(group2);
                    }
                } else if (groupMap.containsKey(fileBean1.status)) {       //分1没分2
                    // Only the first record is grouped, so the second joins its group and takes
                    // its id.
                    subList = groupMap.get(fileBean1.status);
                    fileBean2.status = fileBean1.status;
                    subList.add(fileBean2);
                } else {
                    // Only the second record may be grouped; if its status is not a key either,
                    // the pair is left as is.
                    subList = groupMap.get(fileBean2.status);
                    if (subList != null) {
                        fileBean1.status = fileBean2.status;
                        subList.add(fileBean1);
                    }
                }
            }
        }

        // Groups come out in HashMap key order, not in creation order, and merged-away ids are
        // already removed.
        Iterator it = groupMap.keySet().iterator();
        while (it.hasNext()) {
            int key = (int) it.next();
            subList = groupMap.get(key);
            if (subList != null && subList.size() > 0) {
                groups.add(subList);
            }
        }


        return groups;
    }


}
