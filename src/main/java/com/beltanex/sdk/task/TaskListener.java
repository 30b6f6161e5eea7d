/*
 * Callbacks a task reports to: completion with the task object itself, or failure with its
 * FYError.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;

public interface TaskListener {
	
	void onTaskCompleted(int taskId, BaseTask completeTask);
	
	void onTaskFailed(int taskId, FYError error);
}
