package com.pelrenex.android.adsdk.core.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtils {

    /**
     * Null in either argument throws; empty strings pass.
     */
    public static void checkMapArgs(String key, String value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
    }

    /**
     * Background-priority threads named prefix-1, prefix-2, ...
     */
    public static ThreadFactory namedThreadFactory(final String prefix) {
        // Each factory has its own counter, so its thread names start at -1.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Set inside the new thread, because setThreadPriority changes the calling
                        // thread.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        runnable.run();
                    }
                }, prefix + "-" + count.incrementAndGet());
            }
        };
    }
}
