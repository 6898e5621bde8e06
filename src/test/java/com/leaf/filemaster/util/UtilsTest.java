package com.leaf.filemaster.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

/** The formatting and file rules the file lists, the details dialog and the delete dialog rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The text is written in the platform default charset.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return file;
    }

    @Test
    public void md5OfAPathAndOfAFileContentAreTheSameHex() throws IOException {
        File file = write(new File(Environment.getExternalStorageDirectory(), "abc.txt"), "abc");
        // This is the standard hex digest of "abc", in lowercase.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FormatUtils.md5("abc"));
        // A file holding "abc" hashes the same as the string.
        assertEquals(FormatUtils.md5("abc"), MediaFileUtils.fileMd5(file.getPath()));
        // A missing file gives an empty string, not an exception.
        assertEquals("", MediaFileUtils.fileMd5(file.getPath() + ".missing"));
    }

    @Test
    public void datesStartWithTheYearAndDurationsCountHours() {
        Calendar day = Calendar.getInstance();
        // 23:59 local time checks the date does not roll into the next day.
        day.set(2016, Calendar.MARCH, 5, 23, 59);
        assertEquals("2016-03-05", FormatUtils.formatDate(day.getTimeInMillis()));
        // 7999 ms gives 0:07, so seconds are cut, not rounded. 3665000 ms is 1 h 1 min 5 s.
        assertEquals("0:07", FormatUtils.formatDuration(7999));
        assertEquals("1:01:05", FormatUtils.formatDuration(3665000));
    }

    @Test
    public void selectionCountsFilesAndFoldersAndSizesFoldersByTheirContent() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File a = write(new File(root, "a.txt"), "12345");
        File folder = new File(root, "docs");
        write(new File(folder, "inner/b.txt"), "123");
        String[] stats = MediaFileUtils.getSelectionStats(Arrays.asList(a.getPath(), folder.getPath()));
        // One file, one folder, and 8 bytes: 5 in a.txt plus 3 in the nested b.txt.
        assertArrayEquals(new String[]{"1", "1", "8"}, stats);

        assertTrue(MediaFileUtils.isFile(a.getPath()));
        assertFalse(MediaFileUtils.isFile(folder.getPath()));
        assertTrue(MediaFileUtils.deleteRecursively(folder.getPath()));
        assertFalse(folder.exists());
        // Deleting a path that is already gone returns false.
        assertFalse(MediaFileUtils.deleteRecursively(folder.getPath()));
    }
}
