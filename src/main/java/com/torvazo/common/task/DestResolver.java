/*
 * Maps a source file reference to a destination file reference.
 */
package com.torvazo.common.task;

import com.torvazo.common.FileRef;

public interface DestResolver {

    FileRef resolve(FileRef fileRef);
}
