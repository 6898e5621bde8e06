/*
 * The single shared thread pool on which every HttpRequest.send runs its RequestTask.
 */
package com.pelrenex.android.adsdk.request.http;

import com.pelrenex.android.adsdk.core.util.ThreadUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RequestExecutor {

    private static volatile RequestExecutor instance;

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * This gives between 2 and 4 core threads. With 8 CPUs the core is min(7,4)=4 and the maximum
     * 17; with 1 CPU the core is max(2,0)=2 and the maximum 3.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    private static final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Threads beyond the core start only once these 64 slots are full. If the slots are full and
     * maxPoolSize threads are busy, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(64);
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
            30, TimeUnit.SECONDS, workQueue, ThreadUtils.namedThreadFactory("http-request"));

    /**
     * Because core threads may time out, the pool shrinks to zero threads after 30 s idle.
     */
    private RequestExecutor() {
        // set core thread in thread pool could timeout
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Thread safe access this executor.
     *
     * @return Executor instance
     */
    public static RequestExecutor getInstance() {
        if (instance == null) {
            synchronized (RequestExecutor.class) {
                if (instance == null) {
                    instance = new RequestExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * Execute runnable task in a safe thread.
     *
     * @param task The runnable
     */
    public synchronized void execute(final RequestTask task) {
        executor.execute(task);
    }

}
