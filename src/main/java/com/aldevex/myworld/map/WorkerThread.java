/*
 * Background-priority HandlerThread that starts itself when constructed and exposes a Handler for
 * posting work to its looper.
 */
package com.aldevex.myworld.map;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

class WorkerThread extends HandlerThread {

    Handler handler;

    public WorkerThread(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
        start();
        // getLooper waits until the started thread has prepared its looper, so start() must run
        // before this line.
        handler = new Handler(getLooper());
    }

} // class WorkerThread
