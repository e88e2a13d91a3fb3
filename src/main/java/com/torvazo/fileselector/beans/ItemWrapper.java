/*
 * Pairs a FileItem with a ClipOperation category and a mutable selected flag. Equality and hash
 * depend only on the item, so wrappers of equal items match whatever their category or selection.
 * ItemList relies on this when it looks items up with a null category. The item must be non-null,
 * or equals and hashCode throw.
 */
package com.torvazo.fileselector.beans;

import com.torvazo.common.beans.FileItem;
import com.torvazo.fileselector.model.ClipOperation;

public class ItemWrapper {

    private final FileItem item;
    private final ClipOperation category;
    private boolean selected;

    public ItemWrapper(FileItem item, ClipOperation category) {
        this.item = item;
        this.category = category;
    }

    public FileItem getItem() {
        return item;
    }

    public ClipOperation getCategory() {
        return category;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ItemWrapper)) return false;
        ItemWrapper that = (ItemWrapper) object;
        return item.equals(that.item);
    }

    @Override
    public int hashCode() {
        return item.hashCode();
    }
}
