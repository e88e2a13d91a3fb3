/*
 * Ways to resolve a name conflict: none, overwrite, keep both or skip.
 */
package com.torvazo.common.task;

public enum ConflictAction {

    NONE,
    OVERWRITE,
    KEEP_BOTH,
    SKIP

}
