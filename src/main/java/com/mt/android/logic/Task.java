/*
 * Holds a task id and its parameter map. Both are set once in the constructor and only read
 * afterwards through the getters.
 */
package com.mt.android.logic;

import java.util.Map;

/**
 * A job queued with MainService.newTask: its id selects the work in MainService.doTask, and its
 * params (may be null) carry the values that work reads.
 */
public class Task {

	private int taskID;
	private Map<String, ?> taskParam;

	public Task(int taskID, Map<String, ?> taskParam) {
		this.taskID = taskID;
		this.taskParam = taskParam;
	}

	public int getTaskID() {
		return taskID;
	}

	public Map<String, ?> getTaskParam() {
		return taskParam;
	}
}
