/*
 * Describes one choice row: icons, a title, a subtitle, and either a text tag or an end icon, both
 * paired with the same single listener field. The item can hold its adapter, so after changing
 * fields through the setters a caller can ask it to refresh the list with notifyAdapter.
 */
package com.torvazo.common.beans;

import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

public class ChoiceItem {

    private Drawable icon;
    private String title;
    private String subtitle;
    private Drawable endIcon;
    private String tag;
    private com.torvazo.common.ClickListener listener;
    private ArrayAdapter<ChoiceItem> adapter;

    public ChoiceItem() {
    }

    /**
     * Tag and listener stay null until setTag or setEndIcon is called.
     */
    public ChoiceItem(Drawable icon, String title, String subtitle, Drawable endIcon) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.endIcon = endIcon;
    }

    public ChoiceItem(String title, String subtitle) {
        this(null, title, subtitle, null);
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

    public String getTag() {
        return tag;
    }

    public Drawable getEndIcon() {
        return endIcon;
    }

    public com.torvazo.common.ClickListener getListener() {
        return listener;
    }

    public ChoiceItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public ChoiceItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public ChoiceItem setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /**
     * Sets tag and listener together; endIcon is left as it was, so an earlier end icon is kept.
     */
    public ChoiceItem setTag(String tag, com.torvazo.common.ClickListener listener) {
        this.tag = tag;
        this.listener = listener;
        return this;
    }

    /**
     * Clears any tag, so the listener now goes with the end icon; a later setTag replaces this
     * listener again.
     */
    public ChoiceItem setEndIcon(Drawable endIcon, com.torvazo.common.ClickListener listener) {
        this.tag = null;
        this.endIcon = endIcon;
        this.listener = listener;
        return this;
    }

    public void setAdapter(ArrayAdapter<ChoiceItem> adapter) {
        this.adapter = adapter;
    }

    /**
     * Does nothing until setAdapter has been called; otherwise asks the adapter to redraw the
     * whole list, not only this row.
     */
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
