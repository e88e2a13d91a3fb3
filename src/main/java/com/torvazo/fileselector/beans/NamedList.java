/*
 * Named, append-only list of strings that keeps insertion order and duplicates. toStringArray
 * builds a new array on each call, so changing that array leaves the list untouched.
 */
package com.torvazo.fileselector.beans;

import java.util.ArrayList;
import java.util.List;

public class NamedList {

    private final String name;
    private final List<String> items = new ArrayList<>();

    public NamedList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addItem(String item) {
        items.add(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public String[] toStringArray() {
        return items.toArray(new String[items.size()]);
    }
}
