/*
 * Distinguishes a copy from a cut in clipboard operations.
 */
package com.torvazo.fileselector.model;

public enum ClipOperation {

    COPY,
    CUT
}
