/*
 * Maps a FileItem to the SelectionState that applies to it.
 */
package com.torvazo.fileselector.model;

import com.torvazo.common.beans.FileItem;
import com.torvazo.fileselector.beans.SelectionState;

public interface EntryResolver {

	SelectionState resolveEntry(FileItem e);
}
