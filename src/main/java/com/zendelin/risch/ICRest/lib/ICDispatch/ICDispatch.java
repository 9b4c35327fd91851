/*
 * A process-wide singleton that hands ICBlocks to numbered queues. Queue 3 posts to the main
 * looper. Any other number gets a daemon ICThread fed by a LinkedBlockingQueue, which is started
 * on the first use of that number and reused afterwards.
 */
package com.zendelin.risch.ICRest.lib.ICDispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs blocks on numbered queues. Queue 3 is the main thread; every other queue runs its blocks in
 * order on an ICThread of its own.
 */
public class ICDispatch {

    private static final int MAIN_QUEUE = 3;
    private static ICDispatch sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the synchronized executeOn; threads are never removed, so each queue number keeps
     * one thread for the life of the process.
     */
    private final Map<Integer, ICThread> mThreads = new HashMap<>();

    private ICDispatch() {
    }

    public static synchronized ICDispatch getInstance() {
        if (sInstance == null) {
            sInstance = new ICDispatch();
        }
        return sInstance;
    }

    public synchronized void executeOn(int queue, final ICBlock block) {
        if (queue == MAIN_QUEUE) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    block.doAction();
                }
            });
            return;
        }
        // Blocks for the same number always go to the same thread, which is what keeps their
        // order.
        ICThread thread = mThreads.get(queue);
        if (thread == null) {
            thread = new ICThread(new LinkedBlockingQueue<ICBlock>());
            // A daemon thread, so a queue thread waiting for blocks does not keep the JVM alive,
            // for example when a test run ends.
            thread.setDaemon(true);
            thread.start();
            mThreads.put(queue, thread);
        }
        thread.putBlock(block);
    }
}
