/*
 * Unit of queued work; a dispatch thread calls doAction.
 */
package com.zendelin.risch.ICRest.lib.ICDispatch;

import android.os.Handler;

public abstract class ICBlock {
    Handler mHandler;
    private ICThread mThread;

    public abstract int doAction();
}
