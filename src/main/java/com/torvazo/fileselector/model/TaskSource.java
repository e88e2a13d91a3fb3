/*
 * Tells a TaskListener whether an event came from a task or from the clipboard.
 */
package com.torvazo.fileselector.model;

public enum TaskSource {

	TASK,
	CLIPBOARD
}
