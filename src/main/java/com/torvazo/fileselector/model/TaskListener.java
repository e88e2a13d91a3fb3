/*
 * Notified when a task or clipboard operation starts and when it finishes, along with its
 * parameters.
 */
package com.torvazo.fileselector.model;

public interface TaskListener {

	public void onStarted(TaskSource source, Object[] params);
	public void onFinished(TaskSource source, Object[] params);
}
