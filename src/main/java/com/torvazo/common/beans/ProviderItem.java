/*
 * Shows media store content as a two-level FileItem tree: a root built by the public constructor,
 * a group item for each MediaBucket below it, and a file item for each DownloadTask below a group.
 * collectChildren picks the level by whether parent is null, and the fromBucket and fromDownload
 * factories create each child by reflection on the parent's runtime class, copying source and
 * sourceType and linking the parent. Group items get a path of sourceType:groupName and a
 * thumbnail key carrying a StatusMessage, while file items use their real path. exists asks
 * MediaStoreUtil about the group name or the media id accordingly.
 */
package com.torvazo.common.beans;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.FileActions;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ThumbUtils;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.MediaType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ProviderItem extends FileItem {

    protected long rowId;
    /**
     * Null only for the root; collectChildren uses this to choose between listing buckets and
     * listing items.
     */
    protected ProviderItem parent;

    protected MediaType sourceType;
    protected Object source;

    /**
     * Set only on group items; exists uses it to tell a group from a file item, and
     * collectChildren passes it when listing a group's items.
     */
    protected String groupName;
    /**
     * Set only on file items, from the download id.
     */
    protected long mediaId;

    /**
     * For a group, the parent of the bucket's file, or null when the bucket has none; for a file
     * item, the download's source.
     */
    protected FileRef file;
    protected FileType fileType;

    protected String permissions;
    protected String subtitle;
    protected String dateText;

    /**
     * Shared by all instances and created once, when the class is initialized.
     */
    protected static DateFormat dateFormat = StorageUtils.getDateFormat();

    @Override
    public FileItem[] getChildren(Context context, final CancelToken token) {
        return listChildren(context, token);
    }

    @Override
    public FileItem getParentItem() {
        return getParent();
    }

    /**
     * Builds the root: a directory with an empty path, which isAncestorOf treats as above every
     * other item.
     */
    public ProviderItem(final Object source, final MediaType sourceType, final String name) {
        this.source = source;
        this.sourceType = sourceType;
        this.name = name;
        directory = true;
        path = "";
    }

    /**
     * Looks up the constructor by the types (source's class, MediaType, String), using Object when
     * source is null, and passes a null name; the bind methods fill in the rest. Any failure
     * becomes IllegalStateException.
     */
    private static ProviderItem newChild(final ProviderItem parent) {
        try {
            Class clazz = parent.source != null ? parent.source.getClass() : Object.class;
            ProviderItem item = (ProviderItem) ReflectionUtils.newInstance(parent.getClass(),
                    new Class[]{clazz, MediaType.class, String.class},
                    new Object[]{parent.source, parent.sourceType, null});
            item.parent = parent;
            // Children start as files; bindBucket sets directory back to true for groups.
            item.directory = false;
            return item;
        } catch (Exception e) {
            throw new IllegalStateException("not found constructor!");
        }
    }

    public static ProviderItem fromBucket(final ProviderItem parent, final MediaBucket bucket) {
        ProviderItem item = newChild(parent);
        item.bindBucket(bucket);
        return item;
    }

    public static ProviderItem fromDownload(final ProviderItem parent, final DownloadTask item) {
        ProviderItem entry = newChild(parent);
        entry.bindDownload(item);
        return entry;
    }

    protected void bindBucket(final MediaBucket bucket) {
        rowId = bucket.getId();
        groupName = bucket.getName();
        FileRef dir = bucket.getFile();
        file = dir != null ? dir.getParentFile() : null;
        count = bucket.getCount();
        name = groupName;
        // The path is the source type's string form, a colon, then the group name; it keys the
        // thumbnail and is what isAncestorOf compares.
        path = sourceType + ":" + groupName;
        directory = true;
        StatusMessage status = new StatusMessage(sourceType, groupName);
        fileType = FileType.GROUP;
        // Group thumbnails are always keyed as PNG and carry a StatusMessage for this type and
        // group.
        thumbnailKey = new ThumbnailKey(fileType.code,
                Bitmap.CompressFormat.PNG, path, status);
        // For example, a count of 12 gives "12 " followed by itemsLabel.
        subtitle = count + " " + itemsLabel;
    }

    protected void bindDownload(final DownloadTask item) {
        mediaId = item.getId();
        file = item.getSource();
        long duration = item.getDuration();
        // The download's source must not be null, because its name is read right away.
        String fname = file.getName();
        name = FileUtils.removeExtension(fname);
        extension = FileUtils.getExtension(fname);
        path = file.getAbsolutePath();
        lastModified = file.lastModified();
        hidden = file.isHidden();
        size = file.length();
        // The type comes from the provider's source type, not from the file itself as in
        // FileItem2.
        fileType = FileType.fromFileType(sourceType);
        thumbnailKey = new ThumbnailKey(fileType != null ? fileType.code : 0,
                ThumbnailKey.formatForExtension(extension), path);
        permissions = FileUtils.getPermissions(file);
        // A known duration (0 or more) takes precedence; otherwise the size of the file on disk
        // is shown.
        subtitle = duration > -1 ? StorageUtils.formatDuration(duration, false) :
                FileUtils.formatSize(size, null, StorageUtils.DECIMAL_PLACES);
        // Formatted with the shared class-level date format.
        dateText = FileUtils.formatDate(lastModified, dateFormat);
    }

    @Override
    public boolean exists(Context ctx) {
        // Groups are checked by looking up the bucket by name and file items by media id, both
        // through the context's content resolver.
        return groupName != null ?
                MediaStoreUtil.getBucketByPath(ctx.getContentResolver(), sourceType,
                        groupName) != null :
                MediaStoreUtil.hasMediaId(ctx.getContentResolver(), sourceType, mediaId);
    }

    @Override
    public boolean isAncestorOf(FileItem dir) {
        // An item is never its own ancestor; the root is an ancestor of all others, and any other
        // item only of paths below its own.
        return directory && !dir.getPath().equals(path)
                && (path.isEmpty() || dir.getPath().startsWith(path + "/"));
    }

    /**
     * Returns the stored link rather than building a new item, so the root returns null.
     */
    public ProviderItem getParent() {
        return parent;
    }

    /**
     * Fills a new list through collectChildren; on cancel, the children gathered so far are
     * returned.
     */
    public ProviderItem[] listChildren(Context context, final CancelToken token) {
        List<ProviderItem> all = new ArrayList<ProviderItem>();
        collectChildren(context, all, token);
        return all.toArray(new ProviderItem[all.size()]);
    }

    @Override
    public void bindTitleDetail(TextView line1) {
        // Groups never set permissions, so for them null is passed.
        line1.setText(permissions);
    }

    @Override
    public void bindSize(TextView line2) {
        line2.setText(subtitle);
    }

    @Override
    public void bindDate(TextView line3) {
        line3.setText(dateText);
        // Hides the date line when dateText is null or empty, as it is for groups and the root.
        line3.setVisibility(!StorageUtils.isNullOrEmpty(dateText) ?
                View.VISIBLE : View.GONE);
    }

    //----- File view methods ------------------------------------------------

    @Override
    public boolean loadIcon(ImageView thumb) {
        boolean res = false;
        // Only DOC sources get a file icon, looked up by path; other types return false and leave
        // the view unchanged.
        if (sourceType == MediaType.DOC) {
            Drawable icon = ThumbUtils.getFileIcon(thumb.getContext(), path);
            if (icon != null) {
                thumb.setImageDrawable(icon);
                res = true;
            }
        }
        return res;
    }

    @Override
    public boolean bindMiniIcon(ImageView btn) {
        return false;
    }

    @Override
    public void onOpen(ChooserView chooser) {
        // Passes file as stored, which for a group is the parent of its bucket's file.
        FileActions.open(chooser.getContext(), file);
    }

    @Override
    public boolean onSelect(final ChooserView chooser) {
        // The menu works on file with a false flag, where FileItem2 passes true; the callback
        // reloads the chooser at the path it receives.
        FileActions.showMenu(
                chooser.getContext(), file, new Callbacks.Consumer<String>() {
                    @Override
                    public void accept(String path) {
                        chooser.reloadCurrentItem(path);
                    }
                }, false);
        return true;
    }

    public String getGroupName() {
        return groupName;
    }

    public FileRef getFile() {
        return file;
    }

    /**
     * The root asks for all buckets of its source type and any other item for the entries of its
     * group; each query also receives the token.
     */
    protected void collectChildren(final Context context,
                                   final List<ProviderItem> all, final CancelToken token) {
        final ContentResolver cr = context.getContentResolver();
        if (parent == null) {
            MediaBucket[] buckets = MediaStoreUtil.listBuckets(cr, sourceType, token);
            if (buckets != null) {
                for (MediaBucket b : buckets) {
                    // The token is checked before each child, so a cancelled scan keeps the
                    // children already added.
                    if (token != null && token.isCancelled()) {
                        break;
                    }
                    all.add(fromBucket(this, b));
                }
            }
        } else {
            DownloadTask[] downloads = MediaStoreUtil.listItems(
                    cr, sourceType, groupName, token);
            if (downloads != null) {
                for (DownloadTask d : downloads) {
                    if (token != null && token.isCancelled()) {
                        break;
                    }
                    all.add(fromDownload(this, d));
                }
            }
        }
    }
}
