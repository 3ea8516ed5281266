package m.client.library.addon.db;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own message loop for database work; prepareHandler, called after start,
 * makes the handler that posts work to it.
 */
public class WorkerThread extends HandlerThread {
    private Handler mWorkerHandler;

    public WorkerThread(String name) {
        super(name);
    }

    public void prepareHandler() {
        // getLooper waits until the thread's looper exists, but gives null before start, so call
        // this only after start.
        mWorkerHandler = new Handler(getLooper());
    }
}
