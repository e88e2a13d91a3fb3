/*
 * Four kinds of request body: none, encoded, multipart and empty.
 */
package com.torvazo.common.task;

public enum BodyType {
    NONE,
    ENCODED,
    MULTIPART,
    EMPTY
}
