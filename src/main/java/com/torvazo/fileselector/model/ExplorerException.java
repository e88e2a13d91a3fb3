/*
 * Checked exception for explorer failures, with or without a detail message.
 */
package com.torvazo.fileselector.model;

public class ExplorerException extends Exception {

	public ExplorerException() {
		super();
	}

	public ExplorerException(String detailMessage) {
		super(detailMessage);
	}
}
