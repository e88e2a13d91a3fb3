/*
 * Identifies a tab by view type, title and code, and serves as an equality key. The menu-item
 * constructor takes all three from the MenuItem. The group constructor always uses EXPLORER and
 * leaves code at 0, so group tabs differ only by title.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;

import com.torvazo.fileselector.model.ExplorerGroup;
import com.torvazo.fileselector.model.MenuItem;

public class TabKey {
    private MenuItem viewType;
    private String title;
    private int code;

    public TabKey(Context c, MenuItem viewType) {
        this.viewType = viewType;
        this.title = viewType.getLabel(c);
        // The code field stores the menu item's icon value.
        this.code = viewType.getIcon();
    }

    public TabKey(Context c, ExplorerGroup group) {
        this.viewType = MenuItem.EXPLORER;
        this.title = group.getLabel(c);
    }

    public MenuItem getViewType() {
        return viewType;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title takes part in equals and hashCode, so changing it changes how this key compares
     * and hashes.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals;

        if (this == o) {
            equals = true;
        } else if (!(o instanceof TabKey)) {
            equals = false;
        } else {
            TabKey k = (TabKey) o;
            equals = this.code == k.code
                    && this.viewType == k.viewType
                    && (this.title != null ? this.title.equals(k.title) : k.title == null);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        int result = this.viewType.hashCode();
        result = 31 * result + this.code;
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        return result;
    }

}
