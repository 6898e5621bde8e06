package com.leaf.filemaster.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import superfile.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class SortDialogTest {

    @Test
    public void showsTheCurrentOrderAndReportsTheChosenOne() {
        final List<Integer> chosen = new ArrayList<Integer>();
        // 3 is the current order, shown as the date button checked.
        new SortDialog(Robolectric.setupActivity(Activity.class), 3, new SortDialog.OnSortListener() {
            @Override
            public void onSortSelected(int sortType) {
                chosen.add(sortType);
            }
        }).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_date)).isChecked());

        dialog.findViewById(R.id.radio_size).performClick();

        // The whole list is compared, so size must be reported as 2 exactly once.
        assertEquals("[2]", chosen.toString());
        assertFalse(dialog.isShowing());
    }
}
