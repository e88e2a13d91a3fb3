/*
 * Describes a selector entry for an ExplorerType with a title, an optional subtitle, an id, a
 * count, flags and an extras Bundle. The type is fixed at construction, while the setters return
 * this so changes can be chained. Both constructors fill id with an icon resource: from the type
 * or from the argument.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;
import android.os.Bundle;

import com.torvazo.fileselector.model.ExplorerType;

public class SelectorOptions {
    private final ExplorerType type;
    private String title;
    private String subtitle;
    private int id;
    private int count;
    private int flags;
    private Bundle extras;

    /**
     * Leaves subtitle null and count and flags at 0; the title comes from the type's label.
     */
    public SelectorOptions(Context context, ExplorerType type) {
        this.extras = new Bundle();
        this.type = type;
        this.title = type.getLabel(context);
        this.id = type.getIconRes();
    }

    public SelectorOptions(ExplorerType type, String title, String subtitle, int iconRes) {
        this.extras = new Bundle();
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.id = iconRes;
    }

    public ExplorerType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public SelectorOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Holds an icon resource from the constructors until setId replaces it.
     */
    public int getId() {
        return id;
    }

    public SelectorOptions setId(int id) {
        this.id = id;
        return this;
    }

    public int getCount() {
        return count;
    }

    public SelectorOptions setCount(int count) {
        this.count = count;
        return this;
    }

    public int getFlags() {
        return flags;
    }

    public SelectorOptions setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }
}
