/*
 * Contract for work that can report whether it was cancelled.
 */
package com.torvazo.fileselector.model;

public interface Cancellable {

	public boolean isCancelled();

}
