/*
 * Worker thread that runs queued ICBlocks one at a time in queue order, blocking while the queue
 * is empty. putBlock adds a block; getBlock returns null when the queue is empty.
 */
package com.zendelin.risch.ICRest.lib.ICDispatch;

import java.util.concurrent.BlockingQueue;

public class ICThread extends Thread {
    BlockingQueue<ICBlock> mQueue;
    /**
     * Checked only between blocks, so clearing it ends the loop once the current take returns.
     */
    protected boolean running = true;

    public ICThread(BlockingQueue<ICBlock> queue) {
        this.mQueue = queue;
    }

    synchronized void putBlock(ICBlock block) {
        this.mQueue.add(block);
    }

    synchronized ICBlock getBlock() {
        return this.mQueue.poll();
    }

    @Override
    public void run() {
        while (this.running) {
            try {
                ICBlock currentBlock = this.mQueue.take();
                // The int that doAction returns is ignored.
                currentBlock.doAction();
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop goes on while running stays true.
                e.printStackTrace();
            }
        }
    }
}
