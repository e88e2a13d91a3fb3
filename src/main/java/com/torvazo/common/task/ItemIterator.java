package com.torvazo.common.task;

/**
 * Source of items that a listing pulls one by one (search results); reset starts it over.
 */
public interface ItemIterator<T> {
    T next();
    boolean hasNext();
    void reset();
}
