/*
 * Holds the list and filesystem state of one entry for ChooserView and leaves existence checks,
 * child listing, view binding, icon loading and open or select handling to subclasses. Subclasses
 * fill the protected fields and implement the abstract members. The private shown, selected,
 * highlighted and search state changes only through its setters. Equality and hashing both go
 * through getId, so two items with the same id are equal whatever else differs, even across
 * subclasses. getId must return non-null for an item used in equals or as a hash key.
 */
package com.torvazo.common.beans;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.comps.ChooserView;

/**
 * Base for entries shown in a ChooserView. Identity is getId(), which defaults to path.
 */
public abstract class FileItem {

    //~ Static fields/initializers .................................................................

    private static final String logTag = FileItem.class.getName();

    /**
     * Shared by every FileItem; it is public and non-final, so a reassignment changes it for all
     * items at once.
     */
    public static String itemsLabel = "elt";

    //~ Instance fields ............................................................................

    protected ThumbnailKey thumbnailKey = new ThumbnailKey(0, null, null, null);
    protected boolean hidden;
    protected long size;
    protected String baseName;
    protected String name;
    protected String extension;
    /**
     * Stays 0 unless a subclass sets it; getCount returns it unchanged.
     */
    protected long count;
    protected boolean readable;
    protected boolean writable;
    protected boolean executable;
    /**
     * Starts true, unlike the other flags, so an item is selectable until a subclass or
     * setSelectable turns it off.
     */
    protected boolean selectable = true;
    protected long lastModified;
    protected String path;
    protected boolean directory;
    protected boolean symlink;
    /**
     * Items start visible; selected and highlighted start false.
     */
    private boolean shown = true;
    private boolean selected;
    private boolean highlighted;
    private Search search;

    //~ Methods ....................................................................................


    public String getId() {
        // Overriding this also changes equals and hashCode, because both are final and rely on it.
        return this.path;
    }

    public String getBaseName() {
        return this.name;
    }

    public String getName() {
        return this.name;
    }

    public String getExtension() {
        return this.extension;
    }

    public long getSize() {
        return this.size;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public long getCount() {
        return this.count;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public boolean isWritable() {
        return this.writable;
    }

    public boolean isExecutable() {
        return this.executable;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isSymlink() {
        return this.symlink;
    }

    /**
     * True for a symlink whose target is gone; items that are no links are never broken.
     */
    public boolean isBroken() {
        return false;
    }

    /**
     * True while the item still prepares its content; ChooserView waits before listing it.
     */
    public boolean isLoading() {
        return false;
    }

    public ThumbnailKey getThumbnailKey() {
        return this.thumbnailKey;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    /**
     * True for a directory that ChooserView opens through openCustom instead of listing it.
     */
    public boolean hasCustomOpen() {
        return false;
    }

    /**
     * Does nothing unless overridden; it goes with hasCustomOpen, which returns false by default.
     */
    public void openCustom(final ChooserView chooserView) {
    }

    public abstract boolean exists(final Context context);

    public abstract FileItem[] getChildren(final Context context, final CancelToken token);

    public abstract void bindTitleDetail(final TextView textView);

    public abstract void bindSize(final TextView textView);

    public abstract void bindDate(final TextView textView);

    public abstract void onOpen(final ChooserView chooserView);

    public abstract boolean onSelect(final ChooserView chooserView);

    public abstract boolean bindMiniIcon(final ImageView imageView);

    public abstract boolean loadIcon(final ImageView imageView);

    /**
     * By default leaves the view untouched and reports false.
     */
    public boolean applyCachedIcon(final ImageView imageView) {
        return false;
    }

    public boolean isShown() {
        return this.shown;
    }

    public void setShown(final boolean shown) {
        this.shown = shown;
    }

    public String getFullName() {
        // Uses the overridable getters, so a subclass that overrides getBaseName or getExtension
        // changes the result too. For example, "notes" and "txt" give "notes.txt", a null
        // extension gives "notes", and an empty extension gives "notes.".
        final String baseName = getBaseName();
        final String ext = getExtension();
        return ext != null ? baseName + "." + ext : baseName;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    public Search getSearch() {
        return this.search;
    }

    public void setSearch(final Search search) {
        this.search = search;
    }

    public abstract FileItem getParentItem();

    public abstract boolean isAncestorOf(final FileItem other);

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FileItem)) {
            return false;
        }

        final FileItem fileItem = (FileItem) o;
        // Only the ids are compared, so flags, size and dates do not matter, and items of
        // different subclasses are equal when their ids match.
        return getId().equals(fileItem.getId());
    }

    @Override
    public final int hashCode() {
        // Hashes the same id that equals compares, which keeps the two consistent for hash-based
        // collections.
        return getId().hashCode();
    }

    @Override
    public String toString() {
        // Returns the display name, which is null if a subclass never set it.
        return this.name;
    }
}
