/*
 * Base for background tasks run on an executor thread: run() times the subclass's execute() and
 * logs the elapsed milliseconds, while succeed() and fail() report the outcome to the listener on
 * the main thread. The listener gets the task id and, on success, the task itself, so it reads
 * results through the subclass's getters.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.base.MainThread;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.util.NetUtils;

/**
 * 后台任务的基类。
 * 
 */
public abstract class BaseTask implements Runnable {

    final int taskId;
    final String taskName;
    Context context;
    TaskListener listener;

    public BaseTask(int taskId, Context context, TaskListener listener) {
        this.taskId = taskId;
        this.taskName = TaskNames.getTaskName(taskId);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        execute();
        long duration = System.currentTimeMillis() - start;
        FyLog.logInfo("task", taskName + " end, duration:" + duration);
    }

    abstract void execute();

    /**
     * With a null listener nothing happens; on the main thread the callback runs before fail
     * returns, otherwise it is posted and runs later.
     */
    protected final void fail(final FYError error) {
        if (listener != null) {
            if (NetUtils.isMainThread())
                listener.onTaskFailed(taskId, error);
            else {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskFailed(taskId, error);
                    }
                });
            }
        }
    }

    protected final void succeed() {
        if (listener != null) {
            if (NetUtils.isMainThread())
                listener.onTaskCompleted(taskId, this);
            else {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // BaseTask.this is needed because a plain this here would be the anonymous
                        // Runnable.
                        listener.onTaskCompleted(taskId, BaseTask.this);
                    }
                });
            }
        }
    }

}
