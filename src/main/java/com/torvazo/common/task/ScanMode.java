/*
 * Two scan modes: passive and massive.
 */
package com.torvazo.common.task;

public enum ScanMode {
    PASSIVE,
    MASSIVE
}
