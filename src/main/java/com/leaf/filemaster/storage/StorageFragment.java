/*
 * Shows how internal storage is split among images, video, audio, documents, user apps, APK files,
 * other data and free space, as size labels and a ring chart. onActivityCreated first posts
 * message 7, which reads total and free space, then starts six background queries on
 * StorageSizeHelper that each post one size back through the inherited handler. handleMessage
 * stores each size in its field and label and passes it to addSize. Once all six are in, addSize
 * builds the slice colours and angles and posts message 6, which shows the other-data size and
 * hands both lists to CustomAnalyseChart.
 */
package com.leaf.filemaster.storage;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.info2.DeviceInfoHelper;
import com.leaf.filemaster.storage.helper.CustomAnalyseChart;
import com.leaf.filemaster.storage.helper.StorageSizeHelper;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.Navigator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import superfile.file.manager.R;

public class StorageFragment extends BaseFragment {
    private ExecutorService executor;
    private CustomAnalyseChart chart;
    private long videoSize;
    private long imageSize;
    private long musicSize;
    private long apkSize;
    private long documentSize;
    private long appSize;
    private long otherSize;
    private long totalSize;
    private long availableSize;
    /**
     * Holds each category size as it arrives; reaching six entries is what triggers the chart
     * build in addSize. Cleared at the start of every load.
     */
    private List<Long> sizeValues = new ArrayList<Long>();
    /**
     * Degrees already given out: message 7 adds the free-space angle, then addSize adds the six
     * category angles, and the other slice takes 360 minus this total.
     */
    private int angleSum = 0;
    /**
     * Parallel lists with one colour and one angle per slice, in drawing order; they are passed to
     * the chart by reference.
     */
    private List<Integer> sliceColors;
    private List<Integer> sliceAngles;

    private TextView imageText;
    private TextView videoText;
    private TextView musicText;
    private TextView documentText;
    private TextView apkText;
    private TextView appText;
    private TextView otherText;
    private TextView availableText;
    private TextView percentText;
    private TextView percentDetailText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container, since the fragment framework adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_storage_layout, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        imageText = (TextView) view.findViewById(R.id.storage_image);
        apkText = (TextView) view.findViewById(R.id.storage_apk);
        availableText = (TextView) view.findViewById(R.id.storage_available);
        videoText = (TextView) view.findViewById(R.id.storage_video);
        musicText = (TextView) view.findViewById(R.id.storage_music);
        documentText = (TextView) view.findViewById(R.id.storage_document);
        appText = (TextView) view.findViewById(R.id.storage_app);
        otherText = (TextView) view.findViewById(R.id.storage_other);
        percentText = (TextView) view.findViewById(R.id.storage_percent);
        percentDetailText = (TextView) view.findViewById(R.id.storage_per_dec);
        chart = (CustomAnalyseChart) view.findViewById(R.id.storage_circle);
        TextView manageButton = (TextView) view.findViewById(R.id.storage_management);

        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the navigation while the fragment is detached, when getActivity can return
                // null.
                if(isAdded()){
                    Navigator.openInternalStorageSettings(getActivity());
                }
            }
        });
    }

    /**
     * Message 7, posted before the size queries start, sets total and free space. addSize divides
     * by totalSize, so message 7 must be handled before the sixth category size arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.sendEmptyMessage(7);
        loadSizes();
    }

    private void loadSizes() {
        // Empties results from any earlier load so the count check in addSize starts again from
        // zero.
        if (sizeValues != null) {
            sizeValues.clear();
        }
        // Fresh lists for each load, because the chart keeps a reference to the ones it was given
        // before.
        sliceColors = new ArrayList<Integer>();
        sliceAngles = new ArrayList<Integer>();
        // Six queries run in parallel, each posting its result under a what code: 0 image, 1
        // video, 2 document, 3 audio, 4 getUserAppsSize, 5 getApkFilesSize.
        executor = Executors.newCachedThreadPool();
        // A cached pool makes a new thread whenever none is idle, so the six queries run side by
        // side and their messages can arrive in any order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = 4;
                msg.obj = StorageSizeHelper.getInstance().getUserAppsSize();
                handler.sendMessage(msg);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = 5;
                msg.obj = StorageSizeHelper.getInstance().getApkFilesSize(getActivity());
                handler.sendMessage(msg);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.obj = StorageSizeHelper.getInstance().getAudioSize();
                handler.sendMessage(msg);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.obj = StorageSizeHelper.getInstance().getDocumentSize();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = StorageSizeHelper.getInstance().getVideoSize();
                handler.sendMessage(msg);
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = StorageSizeHelper.getInstance().getImageSize();
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Records one category result; only the call that brings the list to six entries builds the
     * chart. It reads the six size fields rather than the list, so handleMessage must store each
     * field before calling here, as every case does.
     */
    private void addSize(long size) {
        sizeValues.add(size);
        if (sizeValues.size() == 6) {
            // Each angle is the category's share of 360 degrees, truncated: 101 bytes of 1000
            // gives 36360 / 1000 = 36. Multiplying before dividing keeps the integer division from
            // turning every share below the whole into zero.
            int angle = (int) (imageSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.red));
            sliceAngles.add(angle);
            angleSum += angle;
            angle = (int) (videoSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.yellow));
            sliceAngles.add(angle);
            angleSum += angle;
            angle = (int) (musicSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.orange));
            sliceAngles.add(angle);
            angleSum += angle;
            angle = (int) (documentSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.blue));
            sliceAngles.add(angle);
            angleSum += angle;
            angle = (int) (appSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.purple));
            sliceAngles.add(angle);
            angleSum += angle;
            angle = (int) (apkSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.magenta));
            sliceAngles.add(angle);
            angleSum += angle;
            // The lime slice takes whatever is left after the free-space angle and the six
            // category angles, so truncation losses land here and the slices add to 360. Example:
            // free 180, categories 36+40+20+10+30+14 = 150, lime 30.
            angle = 360 - angleSum;
            sliceColors.add(getResources().getColor(R.color.lime));
            sliceAngles.add(angle);
            // Same formula as in message 7, so this slice matches the amount already counted in
            // angleSum; it is the last one drawn.
            angle = (int) (availableSize * 360 / totalSize);
            sliceColors.add(getResources().getColor(R.color.lightGray));
            sliceAngles.add(angle);
            // This local otherSize hides the field of the same name; the field is only set when
            // message 6 is handled.
            long otherSize = 0;
            for (long categorySize : sizeValues) {
                otherSize += categorySize;
            }
            // Other data is everything neither free nor in a category: 1000 total, 500 free and
            // 417 in categories gives 83.
            otherSize = totalSize - availableSize - otherSize;
            // The result goes back through the handler, so the label and chart are updated in case
            // 6 like every other message.
            Message msg = handler.obtainMessage();
            msg.what = 6;
            msg.obj = otherSize;
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Every message, including the one that sets the chart, is ignored while isAdded() is false.
        if(!isAdded()){
            return;
        }
        switch (msg.what) {
            case 0:
                imageSize = (long) msg.obj;
                imageText.setText(FormatUtils.formatFileSizeAppContext(imageSize));
                addSize(imageSize);
                break;
            case 2:
                documentSize = (long) msg.obj;
                documentText.setText(FormatUtils.formatFileSizeAppContext(documentSize));
                addSize(documentSize);
                break;
            case 1:
                videoSize = (long) msg.obj;
                videoText.setText(FormatUtils.formatFileSizeAppContext(videoSize));
                addSize(videoSize);
                break;
            case 3:
                musicSize = (long) msg.obj;
                musicText.setText(FormatUtils.formatFileSizeAppContext(musicSize));
                addSize(musicSize);
                break;
            // Message 4 carries getUserAppsSize and fills appSize; message 5 carries
            // getApkFilesSize and fills apkSize.
            case 4:
                appSize = (long) msg.obj;
                appText.setText(FormatUtils.formatFileSizeAppContext(appSize));
                addSize(appSize);
                break;
            case 5:
                apkSize = (long) msg.obj;
                apkText.setText(FormatUtils.formatFileSizeAppContext(apkSize));
                addSize(apkSize);
                break;
            case 6:
                otherSize = (long) msg.obj;
                otherText.setText(FormatUtils.formatFileSizeAppContext(otherSize));
                // Passes the lists built in addSize; the chart redraws from them.
                if (chart != null) {
                    chart.setChart(sliceColors, sliceAngles);
                }
                break;
            case 7:
                // Index 0 is read as total space and index 1 as free space.
                long[] storageSizes = DeviceInfoHelper.getInstance().getStorageSizes();
                // If storageSizes is null or shorter than two, totalSize and availableSize keep their
                // previous values.
                if (storageSizes != null && storageSizes.length >= 2) {
                    totalSize = storageSizes[0];
                    availableSize = storageSizes[1];
                }
                String available = FormatUtils.formatFileSizeAppContext(availableSize);
                String total = FormatUtils.formatFileSizeAppContext(totalSize);
                availableText.setText(available);
                // Free space as a whole percent, truncated: 32 of 128 gives 25.
                int percent = (int) (availableSize * 100 / totalSize);
                percentText.setText(String.valueOf(percent));
                percentDetailText.setText(getString(R.string.total_available, available, total));
                // Counts the free-space angle first so the remainder slice computed in addSize
                // leaves room for it.
                angleSum += (int) (availableSize * 360 / totalSize);
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdownNow drops queries not yet started and interrupts running ones; it does not
        // remove messages already posted to the handler.
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
