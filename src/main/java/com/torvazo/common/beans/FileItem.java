package com.torvazo.common.beans;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.comps.ChooserView;

/**
 * Base for entries shown in a ChooserView. Identity is getId(), which defaults to name.
 */
public abstract class FileItem {

    //~ Static fields/initializers .................................................................

    private static final String logTag = FileItem.class.getName();

    /**
     * Static and mutable, so a change applies to every item.
     */
    public static String typeName = "elt";

    //~ Instance fields ............................................................................

    protected ThumbnailKey thumbnailKey = new ThumbnailKey(0, null, null, null);
    protected boolean hidden;
    protected long size;
    protected String baseName;
    protected String name;
    protected String extension;
    protected long count;
    protected boolean readable;
    protected boolean writable;
    protected boolean executable;
    protected boolean selectable;
    protected long lastModified;
    /**
     * Items start visible; expanded and pinned start false.
     */
    private boolean shown = true;
    private boolean expanded;
    private boolean pinned;
    private Search search;

    //~ Methods ....................................................................................


    public String getId() {
        return this.name;
    }

    public String getBaseName() {
        return this.baseName;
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

    public ThumbnailKey getThumbnailKey() {
        return this.thumbnailKey;
    }

    public boolean isContainer() {
        return false;
    }

    public void prepareView(final ChooserView chooserView) {
    }

    public abstract boolean isAvailable(final Context context);

    public abstract FileItem[] listChildren(final Context context, final CancelToken token);

    public abstract void bindText(final TextView textView);

    public abstract void bindDetails(final TextView textView);

    public abstract void bindSummary(final TextView textView);

    public abstract void setupView(final ChooserView chooserView);

    public abstract boolean canOpen(final ChooserView chooserView);

    public abstract boolean loadThumbnail(final ImageView imageView);

    public abstract boolean loadImage(final ImageView imageView);

    public boolean applyThumbnail(final ImageView imageView) {
        return false;
    }

    public boolean isShown() {
        return this.shown;
    }

    public void setShown(final boolean shown) {
        this.shown = shown;
    }

    /**
     * A null extension gives the base name alone. "notes" with "txt" gives "notes.txt", and an
     * empty extension leaves a trailing dot.
     */
    public String getFullName() {
        final String baseName = getBaseName();
        final String ext = getExtension();
        return ext != null ? baseName + "." + ext : baseName;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public void setPinned(final boolean pinned) {
        this.pinned = pinned;
    }

    public Search getSearch() {
        return this.search;
    }

    public void setSearch(final Search search) {
        this.search = search;
    }

    public abstract FileItem createCopy();

    public abstract boolean matchesItem(final FileItem other);

    /**
     * Final, so subclasses cannot change identity. getId() must be non-null, and items of
     * different subclasses with the same id are equal.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FileItem)) {
            return false;
        }

        final FileItem fileItem = (FileItem) o;
        return getId().equals(fileItem.getId());
    }

    @Override
    public final int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
