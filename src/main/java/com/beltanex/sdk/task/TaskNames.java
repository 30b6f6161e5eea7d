/*
 * Maps numeric task ids 61 to 70 to readable names for logging; any other id returns "unknown
 * task".
 */
package com.beltanex.sdk.task;

public final class TaskNames {

	public static String getTaskName(int taskId) {
		switch (taskId) {
		// These ids match those the task constructors pass to BaseTask, such as 61 here and 66 for
		// TaskGetNetworkType.
		case 61:
			return "TaskGetServerConfigInfo";

		case 62:
			return "TaskGetIpIsp";

		case 63:
			return "TaskGetServerConnectInfo";

		case 64:
			return "TaskCallNetwork";

		case 65:
			return "TaskCallCallback";

		case 66:
			return "TaskGetNetworkType";
		
		case 67:
			return "TaskGetTi";
			
		case 68:
			return "TaskVoiceMessage";
			
		case 69:
			return "TASK_CONFERENCE_CREATE";
			
		case 70:
			return "TASK_CONFERENCE_JOIN";
		}
		return "unknown task";
	}
}
