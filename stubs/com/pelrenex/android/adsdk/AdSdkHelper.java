/*
 * Stand-in for the ad network's SDK entry (an ad service, not rebuilt here). It keeps the host
 * app's context for the SDK's own helpers and starts the SDK's upkeep tasks on one background
 * thread: each interval task every interval, the first time one interval after the start, and
 * each priority task once, lower priority first. It contacts no server: refresh loads no ads.
 */
package com.pelrenex.android.adsdk;

import android.content.Context;

import com.pelrenex.android.adsdk.core.app.AppEnvironment;
import com.pelrenex.android.adsdk.core.util.ThreadUtils;
import com.pelrenex.android.adsdk.task.AdConfigRefreshTask;
import com.pelrenex.android.adsdk.task.AdDisplayResetTask;
import com.pelrenex.android.adsdk.task.DataFlushTask;
import com.pelrenex.android.adsdk.task.ExpiredRecordCleanupTask;
import com.pelrenex.android.adsdk.task.IntervalRefreshTask;
import com.pelrenex.android.adsdk.task.IntervalTask;
import com.pelrenex.android.adsdk.task.LogFlushTask;
import com.pelrenex.android.adsdk.task.PriorityTask;
import com.pelrenex.android.adsdk.task.ReportCleanupTask;
import com.pelrenex.android.adsdk.task.ReportSyncTask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class AdSdkHelper {

    private static final ScheduledExecutorService tasks = Executors.newSingleThreadScheduledExecutor(ThreadUtils.namedThreadFactory("adsdk-task"));

    public static void init(Context context) {
        AppEnvironment.init(context);
        for (IntervalTask task : new IntervalTask[]{new AdConfigRefreshTask(), new IntervalRefreshTask(), new ExpiredRecordCleanupTask(), new ReportCleanupTask()}) {
            tasks.scheduleWithFixedDelay(task, task.getInterval(), task.getInterval(), TimeUnit.MILLISECONDS);
        }
        PriorityTask[] once = {new AdDisplayResetTask(), new DataFlushTask(), new LogFlushTask(), new ReportSyncTask()};
        Arrays.sort(once, new Comparator<PriorityTask>() {
            @Override
            public int compare(PriorityTask a, PriorityTask b) {
                return a.getPriority() - b.getPriority();
            }
        });
        for (PriorityTask task : once) {
            tasks.execute(task);
        }
    }

    public static void refresh() {
    }
}
