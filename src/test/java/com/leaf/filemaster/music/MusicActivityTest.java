package com.leaf.filemaster.music;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

import superfile.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest extends MediaListTestBase {

    @Test
    public void listsAudioNewestFirstAndSortsByName() throws Exception {
        // Times in seconds make the newest-first order b (3000), c (2000), a (1000). The .mp4 file
        // is not audio, so the count is 3.
        File a = file("music/a.mp3", 10, 1000);
        // Only a has an artist, and a lands in the last row, index 2.
        ShadowMediaMetadataRetriever.addMetadata(a.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        file("c.mp3", 10, 2000);
        file("b.mp3", 10, 3000);
        file("clip.mp4", 10, 4000);
        MusicActivity activity = Robolectric.setupActivity(MusicActivity.class);
        ListView list = activity.findViewById(R.id.music_list);
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("b", "c", "a"), names(list));
        assertEquals("Singer", ((TextView) row(list, 2).findViewById(R.id.artist)).getText().toString());

        // Date was checked when the dialog opened, and picking name re-sorts the list to a, b, c.
        assertEquals(R.id.radio_date, sortBy(activity, R.id.radio_name));
        waitFor(() -> names(list).get(0).equals("a"));
        assertEquals(Arrays.asList("a", "b", "c"), names(list));
        // The default given to getInt is 3, so reading 1 proves the name choice was stored.
        assertEquals(1, activity.getSharedPreferences("easyclean", 0).getInt("sort_type_file_music", 3));
    }

    @Test
    public void sharesAndDeletesTheSelection() throws Exception {
        File keep = file("keep.mp3", 10, 1000);
        File gone = file("gone.mp3", 10, 2000);
        MusicActivity activity = Robolectric.setupActivity(MusicActivity.class);
        ListView list = activity.findViewById(R.id.music_list);
        waitFor(() -> list.getCount() == 2);

        // gone is newer, so it is row 0.
        shareAndDeleteFirstRow(activity, list, gone, keep, "keep");
    }
}
