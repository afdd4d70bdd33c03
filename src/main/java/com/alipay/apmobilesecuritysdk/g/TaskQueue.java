/*
 * Process-wide queue of Runnables: addTask appends under the instance lock and starts one worker
 * thread only when none is recorded, while clearWorker empties that record so a later addTask
 * starts another.
 */
package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

public final class TaskQueue {

    private static TaskQueue instance = new TaskQueue();
    LinkedList<Runnable> tasks = new LinkedList<>();
    Thread worker = null;

    public static TaskQueue getInstance() {
        return instance;
    }

    // Marks the queue as having no running worker thread.
    static Thread clearWorker(TaskQueue queue) {
        queue.worker = null;
        return null;
    }

    public final synchronized void addTask(Runnable runnable) {
        tasks.add(runnable);
        if (worker == null) {
            worker = new Thread(new c(this));
            worker.start();
        }
    }
}
