/*
 * Picks blurry images out of a list of records, and groups records into date-labelled sections.
 * filterBlurry walks the list in order and takes each image's score from DuplimageDao, or else
 * computes it with BlurScorer. It reports progress to the listener and keeps the records scoring
 * below 500, with the score written into dateDeleted. groupByDate, separately, fills the caller's
 * grouped and labels lists so that index i of both describes the same date.
 */
package com.leaf.filemaster.blurry.detect;

import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.databases.duplimage.DuplimageDao;
import com.leaf.filemaster.duplimage.scan.DuplicateListener;
import com.leaf.filemaster.recycle.model.RecycleEntry;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.FormatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import superfile.file.manager.R;

/**
 * 模糊图片检测算法
 */
public class BlurryFilter {

    private static List<RecycleRecord> blurryFiles = null;
    private static List<RecycleRecord> groupedCache = null;

    /**
     * Returns null, not an empty list, when there are no images or none scores as blurry. The
     * listener must be non-null. Progress is
     * i*100/count, so it never reaches 100: four images report 0, 25, 50, 75.
     */
    public static List<RecycleRecord> filterBlurry(List<RecycleRecord> allImages, DuplicateListener listener) {
        List<RecycleRecord> result = null;

        if (allImages != null && allImages.size() > 0) {
            final int count = allImages.size();

            final List<RecycleRecord> blurryImages = new ArrayList<>();

            RecycleRecord image;
            for (int i = 0; i < count; i++) {
                image = allImages.get(i);
                if (image == null) {
                    continue;
                }
                // name serves as the file path, both for the cache key and for decoding.
                String path = image.name;
                // 先读取缓存的分数，没有时再计算
                long blurScore = DuplimageDao.getBlurScore(LeafApplication.getAppContext(), FormatUtils.md5(path));
                if (blurScore <= 0L) {
                    blurScore = BlurScorer.blurScore(path);
                }
                // Null entries skip this call, so the listener may see gaps in the sequence.
                listener.onProgress(i * 100 / count);

                if (isBlurry(blurScore)) {
                    // dateDeleted carries the score to whoever reads the returned records.
                    image.dateDeleted = blurScore;
                    blurryImages.add(image);
                }
            }

            if (blurryImages != null && blurryImages.size() >= 1) {
                result = blurryImages;
            }
        }
        return result;
    }

    private static boolean isBlurry(long score) {
        // Scores come from BlurScorer's edge energy; for example, 320 is blurry and 500 or more is
        // not. A file that can't be decoded scores 0 and so counts as blurry.
        return score < 500;
    }

    public static void groupByDate(List<RecycleRecord> files, List<List<RecycleRecord>> grouped, List<RecycleEntry> labels) {
        if (files != null && files.size() > 0) {
            // LinkedHashMap keeps dates in the order they are first met in files, so the sections
            // follow the input order.
            Map<String, List<RecycleRecord>> maps = new LinkedHashMap<String, List<RecycleRecord>>();
            for (RecycleRecord info : files) {
                // dateAdded is in seconds; multiplying by 1000L gives milliseconds.
                String dateAdded = FormatUtils.formatDate(info.dateAdded * 1000l);
                // A timestamp of 0 or near it formats into 1970, and all such records share one
                // group under the unknown label.
                if (dateAdded.startsWith("1970")) { //脏数据
                    dateAdded = LeafApplication.getAppContext().getString(R.string.unknown);
                }
                if (maps.containsKey(dateAdded)) {
                    List<RecycleRecord> photosByDate = maps.get(dateAdded);
                    // A record equal to one already in that date's group is dropped.
                    if (!photosByDate.contains(info)) {
                        photosByDate.add(info);
                    }
                } else {
                    List<RecycleRecord> newGroup = new ArrayList<RecycleRecord>();
                    newGroup.add(info);
                    maps.put(dateAdded, newGroup);
                }
            }
            Iterator<String> iterator = maps.keySet().iterator();
            if (grouped == null) {
                grouped = new ArrayList<>();
            }
            if(labels == null){
                labels = new ArrayList<>();
            }
            // Both lists are emptied only when files has entries; for null or empty files they
            // keep their old content.
            grouped.clear();
            labels.clear();

            String date = null;
            RecycleEntry label = null;
            List<RecycleRecord> dated = null;

            while (iterator.hasNext()) {
                date = iterator.next();
                label = new RecycleEntry();
                label.label = date;
                labels.add(label);

                dated = maps.get(date);
                // Each group was created holding one record, so this check always passes and
                // grouped stays aligned with labels by index.
                if (dated != null && dated.size() > 0) {
                    grouped.add(dated);
                }
            }
        }
    }
}
