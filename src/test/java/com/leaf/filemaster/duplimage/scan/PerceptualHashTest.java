package com.leaf.filemaster.duplimage.scan;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.databases.duplimage.DuplimageDao;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The fingerprint and grouping rules the duplicate scan rests on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PerceptualHashTest {

    /** The application start sets the threshold on a background thread. */
    public static int threshold() throws InterruptedException {
        // Waits about 5 s at most, and returns 0 if the threshold is never set.
        for (int i = 0; i < 500 && PerceptualHash.getDistanceThreshold() == 0; i++) {
            Thread.sleep(10);
        }
        return PerceptualHash.getDistanceThreshold();
    }

    @Test
    public void eachHexDigitTakesFourRowsOfBitsAndKeepsTheThreshold() throws Exception {
        int threshold = threshold();
        // rows 0 and 3 of every 4 are white: the bits 1001 of each column make the digit 9
        Bitmap bitmap = Bitmap.createBitmap(16, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 16; x++) {
                bitmap.setPixel(x, y, y % 4 == 0 || y % 4 == 3 ? Color.WHITE : Color.BLACK);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), "rows.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        char[] nines = new char[80];
        Arrays.fill(nines, '9');
        assertEquals(new String(nines), PerceptualHash.computeHash(file.getPath()));
        // The threshold the application start sets is 15.
        assertEquals(15, threshold);
        // Computing a hash leaves the threshold unchanged.
        assertEquals(threshold, PerceptualHash.getDistanceThreshold());
    }

    @Test
    public void imagesGroupBelowTheThresholdAndMergedGroupsKeepGrowing() throws Exception {
        int t = threshold();
        // r0..r4 from cached fingerprints: r0~r2 and r1~r3 form two groups, r2~r3 merges them,
        // then r3~r4 must still join r4 to the merged group
        String[] fp = {digits(0, 0, 0), digits(30, 0, 0), digits(10, 0, 0), digits(20, 0, 0), digits(20, 40, 10),
                // r5/r6 differ in exactly t digits, r7/r8 in t - 1
                fill('1', '1', 0), fill('1', '2', t), fill('3', '3', 0), fill('3', '4', t - 1)};
        List<RecycleRecord> records = new ArrayList<RecycleRecord>();
        for (int i = 0; i < fp.length; i++) {
            RecycleRecord record = new RecycleRecord();
            record.name = "/sdcard/DCIM/Camera/r" + i + ".jpg";
            ContentValues row = new ContentValues();
            row.put("pmd", FormatUtils.md5(record.name));
            row.put("fp", fp[i]);
            // The pictures never exist, so grouping them shows the scan reads fingerprints from
            // these rows.
            DuplimageDao.insertRecord(LeafApplication.getAppContext(), row);
            records.add(record);
        }
        // Distance counts differing hex digits, not bits: '3' and '4' differ in 3 bits each, so
        // r7/r8 at 14 digits would be 42 apart by bits and not group.
        List<List<RecycleRecord>> groups = DuplicateImageManager.findDuplicates(records, new DuplicateListener() {
            @Override
            public void onProgress(int p) {
            }
        });

        // Sets, because neither group order nor member order is fixed.
        Set<Set<RecycleRecord>> found = new HashSet<Set<RecycleRecord>>();
        int members = 0;
        for (List<RecycleRecord> group : groups) {
            found.add(new HashSet<RecycleRecord>(group));
            members += group.size();
        }
        Set<Set<RecycleRecord>> expected = new HashSet<Set<RecycleRecord>>();
        expected.add(new HashSet<RecycleRecord>(records.subList(0, 5)));
        expected.add(new HashSet<RecycleRecord>(records.subList(7, 9)));
        assertEquals(expected, found);
        // 5 + 2 members; the count would catch a record placed twice, and r5 and r6, exactly t
        // apart, in no group.
        assertEquals(7, members);
    }

    /** '0' everywhere but 'f' on the first n digits and on n2 digits from start2. */
    private static String digits(int n, int start2, int n2) {
        // With n2 = 0 the second fill is empty, so digits(n, 0, 0) is n 'f's then '0's.
        char[] c = new char[80];
        Arrays.fill(c, '0');
        Arrays.fill(c, 0, n, 'f');
        Arrays.fill(c, start2, start2 + n2, 'f');
        return new String(c);
    }

    /**
     * base on all 80 digits but other on the first n, so fill(b, o, n) differs from fill(b, b, 0)
     * in exactly n digits.
     */
    private static String fill(char base, char other, int n) {
        char[] c = new char[80];
        Arrays.fill(c, base);
        Arrays.fill(c, 0, n, other);
        return new String(c);
    }
}
