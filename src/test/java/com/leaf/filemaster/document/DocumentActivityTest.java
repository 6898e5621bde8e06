package com.leaf.filemaster.document;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.leaf.filemaster.music.MediaListTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import superfile.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest extends MediaListTestBase {

    @Test
    public void listsDocumentsByMimeTypeAndSortsBySize() throws Exception {
        // The second argument sets the size: 10, 30 and 20 give the size order b.html, c.txt,
        // a.pdf, largest first.
        file("docs/a.pdf", 10, 1000);
        file("b.html", 30, 2000);
        file("c.txt", 20, 3000);
        // An audio file is not a document, so the list holds 3 rows.
        file("song.mp3", 50, 4000);
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        ListView list = activity.findViewById(R.id.music_list);
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("a.pdf", "b.html", "c.txt"), names(list));

        assertEquals(R.id.radio_type, sortBy(activity, R.id.radio_size));
        // The re-sort lands asynchronously, so this waits for the new first row before checking
        // the whole order.
        waitFor(() -> names(list).get(0).equals("b.html"));
        assertEquals(Arrays.asList("b.html", "c.txt", "a.pdf"), names(list));
        // The chosen sort is kept in the "easyclean" preferences, with 2 standing for size.
        assertEquals(2, activity.getSharedPreferences("easyclean", 0).getInt("sort_type_file_document", 0));
    }

    @Test
    public void showsTheEmptyViewWithoutDocuments() throws Exception {
        // The only file is audio, so no document matches.
        file("song.mp3", 50, 4000);
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        View empty = activity.findViewById(R.id.empty_layout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void opensADocumentWithItsMimeType() throws Exception {
        File pdf = file("a.pdf", 10, 1000);
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        ListView list = activity.findViewById(R.id.music_list);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(row(list, 0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
        // The type follows the ".pdf" extension.
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void sharesAndDeletesTheSelection() throws Exception {
        File gone = file("gone.pdf", 10, 1000);
        File keep = file("keep.txt", 10, 2000);
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        ListView list = activity.findViewById(R.id.music_list);
        waitFor(() -> list.getCount() == 2);

        shareAndDeleteFirstRow(activity, list, gone, keep, "keep.txt");
        // Once the selected row is deleted nothing is selected, so the operation bar hides.
        assertEquals(View.GONE, activity.findViewById(R.id.operation_layout).getVisibility());
    }
}
