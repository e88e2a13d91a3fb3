/*
 * Presents a file system entry as a FileItem, reading all of its display data once in the
 * constructor: path, permissions, a normalized file used for the directory test, and either size
 * and thumbnail data for files or an entry count for directories. Parent and child items are built
 * by reflection on the runtime class with this item's data object and a new FileRef, so a subclass
 * keeps its type while navigating. The bind methods only copy the precomputed strings into views,
 * and opening and the menu go through FileActions.
 */
package com.torvazo.common.beans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.FileActions;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ThumbUtils;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.FileType;

import java.util.ArrayList;
import java.util.List;

public class FileItem2 extends FileItem {

    /**
     * Passed unchanged to every parent and child item created from this one.
     */
    protected final Object data;
    protected final FileRef file;

    /**
     * Holds the permission text from FileUtils.getPermissions, not the name; bindTitleDetail shows
     * it.
     */
    protected final String title;
    protected final String subtitle;
    protected final String dateText;

    /**
     * Normalized form of file; the directory test, isBroken, the icon lookup, the thumbnail key
     * and onOpen use it, while exists, listing, getParent and the menu use the raw file.
     */
    protected final FileRef resolvedFile;
    protected final String resolvedPath;
    protected FileType fileType;

    @Override
    public FileItem[] getChildren(Context context, final CancelToken token) {
        return listChildren(context, token);
    }

    @Override
    public FileItem getParentItem() {
        return getParent();
    }

    public FileItem2(final Object data, final FileRef file) {
        this.data = data;
        this.file = file;
        path = file.getAbsolutePath();
        lastModified = file.lastModified();
        hidden = file.isHidden();
        symlink = FileUtils.isSymlink(file);
        title = FileUtils.getPermissions(file);
        // Normalized before the directory test, so an entry whose normalized target is a directory
        // is treated as a directory.
        resolvedFile = FileUtils.normalizeFile(file);
        resolvedPath = resolvedFile.getAbsolutePath();
        directory = resolvedFile.isDirectory();
        String fname = file.getName();
        if (!directory) {
            name = FileUtils.removeExtension(fname);
            extension = FileUtils.getExtension(fname);
            size = file.length();
            fileType = FileType.fromFileInfo(file);
            // A null file type falls back to code 0 in the thumbnail key.
            thumbnailKey = new ThumbnailKey(fileType != null ? fileType.code : 0,
                    ThumbnailKey.formatForExtension(extension), resolvedPath);
            subtitle = FileUtils.formatSize(size, null, StorageUtils.DECIMAL_PLACES);
        } else {
            // A null or empty name is shown as the separator instead.
            name = StorageUtils.isNullOrEmpty(fname) ? FileRef.separator : fname;
            // Counts the entries of the normalized directory; a null result counts as 0.
            String[] files = resolvedFile.list();
            count = files != null ? files.length : 0L;
            // For example, 3 entries give "3 " followed by itemsLabel.
            subtitle = count + " " + itemsLabel;
        }
        dateText = FileUtils.formatDate(lastModified);
    }

    /**
     * Needs a constructor on the runtime class that ReflectionUtils can call with (data, file);
     * any failure of the reflective call is rethrown as IllegalStateException.
     */
    private static FileItem2 createChild(final FileItem2 parent, final FileRef file) {
        try {
            return (FileItem2) ReflectionUtils.newInstance(
                    parent.getClass(), new Object[]{parent.data, file});
        } catch (Exception e) {
            throw new IllegalStateException("not found constructor!");
        }
    }

    @Override
    public boolean isBroken() {
        return !resolvedFile.exists();
    }

    @Override
    public boolean exists(Context ctx) {
        return file.exists();
    }

    @Override
    public boolean isAncestorOf(FileItem dir) {
        // dir must be a FileItem2 or the cast throws. An item is never its own ancestor; otherwise
        // the normalized paths are compared as a path prefix ending at a separator.
        FileItem2 fd = (FileItem2) dir;
        // For example, with resolvedPath /a the item is an ancestor of /a/b but not of /ab; a path
        // that already ends in the separator, such as /, is used as it is.
        return directory && !fd.resolvedPath.equals(resolvedPath) &&
                fd.resolvedPath.startsWith(resolvedPath.endsWith(FileRef.separator)
                        ? resolvedPath : resolvedPath + FileRef.separator);
    }

    public FileItem2 getParent() {
        // When the raw file has no parent, null is returned instead of a new item.
        final FileRef dir = file.getParentFile();
        return dir != null ? createChild(this, dir) : null;
    }

    /**
     * Returns an empty array when listFiles gives null; on cancel, the items built so far are
     * returned, so a cancelled call yields a partial list.
     */
    public FileItem2[] listChildren(Context context, final CancelToken token) {
        FileRef[] children = file.listFiles();
        List<FileItem2> items = new ArrayList<FileItem2>();
        if (children != null) {
            FileItem2 child;
            for (int i = 0; i < children.length; i++) {
                if (token != null && token.isCancelled()) {
                    break;
                }
                child = createChild(this, children[i]);
                items.add(child);
            }
        }
        return items.toArray(new FileItem2[items.size()]);
    }

    @Override
    public void bindTitleDetail(TextView label) {
        label.setText(title);
    }

    @Override
    public void bindSize(TextView label) {
        label.setText(subtitle);
    }

    @Override
    public void bindDate(TextView label) {
        label.setText(dateText);
    }

    //----- File view methods ------------------------------------------------

    @Override
    public boolean loadIcon(ImageView thumb) {
        boolean res;
        // Looks the icon up by the normalized path; a false result tells the caller nothing was
        // set on the view.
        Drawable icon = ThumbUtils.getFileIcon(thumb.getContext(), resolvedPath);
        if (icon != null) {
            thumb.setImageDrawable(icon);
            res = true;
        } else {
            res = false;
        }
        return res;
    }

    @Override
    public boolean bindMiniIcon(ImageView btn) {
        // Never shows a mini icon.
        return false;
    }

    @Override
    public void onOpen(ChooserView chooser) {
        // Opens the normalized target rather than the raw file.
        FileActions.open(
                chooser.getContext(), resolvedFile);
    }

    @Override
    public boolean onSelect(final ChooserView chooser) {
        // The menu works on the raw file with a true flag, where ProviderItem passes false; its
        // callback reloads the chooser at the path it receives.
        FileActions.showMenu(
                chooser.getContext(), file, new Callbacks.Consumer<String>() {
                    @Override
                    public void accept(String path) {
                        chooser.reloadCurrentItem(path);
                    }
                }, true);
        return true;
    }

    public FileRef getFile() {
        return file;
    }
}
