/*
 * Describes one list row: an icon, a title, a subtitle, an arbitrary value, a checked flag, an
 * optional icon size and bounds, and an enabled flag. Setters chain by returning this, and an
 * entry can hold its adapter so a caller can change it and then refresh the list with
 * notifyAdapter. The subtitle can be given only through a constructor, since no setter exists for
 * it.
 */
package com.torvazo.common.beans;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

public class ListEntry {

    private Drawable icon;
    private String title;
    private String subtitle;
    private Object value;
    private boolean checked;
    /**
     * Null until setIconSize is called.
     */
    private Size iconSize;
    /**
     * Null until setBounds is called.
     */
    private Rect bounds;
    /**
     * No setter exists for this private field, so every entry reports enabled.
     */
    private boolean enabled = true;
    private ArrayAdapter<ListEntry> adapter;

    public ListEntry() {
    }

    /**
     * Full constructor; iconSize and bounds stay null.
     */
    public ListEntry(Drawable icon, String title, String subtitle,
                     boolean checked, Object value) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.value = value;
    }

    /**
     * Same as the full constructor with checked false.
     */
    public ListEntry(Drawable icon, String title, String subtitle, Object value) {
        this(icon, title, subtitle, false, value);
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Object getValue() {
        return value;
    }

    public Size getIconSize() {
        return iconSize;
    }

    public Rect getBounds() {
        return bounds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public ListEntry setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public ListEntry setTitle(String title) {
        this.title = title;
        return this;
    }

    public ListEntry setValue(Object value) {
        this.value = value;
        return this;
    }

    public ListEntry setIconSize(Size iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public ListEntry setBounds(Rect bounds) {
        this.bounds = bounds;
        return this;
    }

    public ListEntry setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public void setAdapter(ArrayAdapter<ListEntry> adapter) {
        this.adapter = adapter;
    }

    /**
     * Does nothing until setAdapter has been called; otherwise asks the adapter to redraw the
     * whole list.
     */
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
