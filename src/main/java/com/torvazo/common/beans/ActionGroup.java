/*
 * Holds an optional name and a list of ActionItem2 entries; getActions returns the live list, so
 * callers fill and change it directly.
 */
package com.torvazo.common.beans;

import java.util.ArrayList;
import java.util.List;

public class ActionGroup {

    private String name;
    private final List<ActionItem2> actions = new ArrayList<ActionItem2>();

    public ActionGroup() {
    }

    public ActionGroup(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ActionItem2> getActions() {
        return actions;
    }
}
