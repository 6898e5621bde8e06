package com.leaf.filemaster.blurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;

import com.leaf.filemaster.databases.duplimage.DuplimageDao;
import com.leaf.filemaster.duplimage.DuplimageFragmentTest;
import com.leaf.filemaster.util.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import superfile.file.manager.R;

/** The blurry-photo screen on a sharp and a blurred Camera picture made here. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BlurryFragmentTest {

    @Test
    public void scanListsTheBlurredPictureOnlyAndDeletesIt() throws Exception {
        // Registering the provider under the "media" authority lets the scan's MediaStore queries
        // reach host.MediaProvider.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        // black and white squares, sharp, and the same squares smoothed out
        Bitmap squares = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        // A one-pixel checkerboard has an edge between every pair of neighbouring pixels.
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                squares.setPixel(x, y, (x + y) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        // Scaling by 20 (12 to 240) without filtering keeps every square a hard-edged 20x20 block.
        File sharp = DuplimageFragmentTest.save(Bitmap.createScaledBitmap(squares, 240, 240, false), "sharp.png");
        // Squeezing to 3x3 with filtering averages the squares away, and the filtered scale back
        // to 240 keeps the result smooth.
        File blurred = DuplimageFragmentTest.save(Bitmap.createScaledBitmap(
                Bitmap.createScaledBitmap(squares, 3, 3, true), 240, 240, true), "blurred.png");
        // the sync process's row for the picture, holding no blur score
        ContentValues row = new ContentValues();
        row.put("pmd", FormatUtils.md5(blurred.getPath()));
        row.put("fp", "0");
        DuplimageDao.insertRecord(RuntimeEnvironment.getApplication(), row);

        BlurryActivity activity = Robolectric.setupActivity(BlurryActivity.class);
        BlurryFragment fragment = (BlurryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BlurryFragment.class.getName());
        View root = fragment.getView();
        DuplimageFragmentTest.waitForScan(root);

        assertEquals(1, fragment.allItems.size());
        assertEquals(blurred.getPath(), fragment.allItems.get(0).name);
        // The label's time drops the milliseconds, so 12345 ms is expected as 12000.
        assertEquals(FormatUtils.formatDate(blurred.lastModified() / 1000 * 1000), fragment.groups.get(0).label);

        DuplimageFragmentTest.deleteFirst(root,
                ((ExpandableListView) root.findViewById(R.id.expand_list)).getExpandableListAdapter());
        assertFalse(blurred.exists());
        assertTrue(sharp.exists());
        // The group held only this picture, so deleting it removes the group.
        assertEquals(0, fragment.groups.size());
    }
}
