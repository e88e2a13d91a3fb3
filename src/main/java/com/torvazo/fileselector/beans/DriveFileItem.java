/*
 * Wraps one Google Drive API File as a streamable item in the chooser. The constructor walks the
 * chain of parent items to build a slash-separated path. It then derives the name, extension,
 * size, icon type, thumbnail key and display texts from the File, and makes the item selectable
 * unless its id is one of the fictitious folder ids. Listing children, selecting and opening
 * streams all go through the DriveSource passed in. Each child gets the item that listed it as its
 * parent, so paths and special-folder badges follow the listing chain.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ThumbUtils;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.FileType;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.operations.AppHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DriveFileItem extends StreamableItem {
    private static final String TAG = DriveFileItem.class.getName();
    /**
     * Callback shared by the whole tree: every child built in listChildren receives the same
     * source as its parent.
     */
    private final DriveSource driveSource;
    /**
     * Null for a top-level item; buildPath and getParent follow this chain upward.
     */
    private final DriveFileItem parentItem;
    private final File file;
    private String ownersText;
    private String sizeText;
    private String dateText;
    /**
     * Id of the nearest ancestor that is the real root or a fictitious folder, set by buildPath;
     * stays null when no ancestor matches, which disables badges in bindMiniIcon.
     */
    private String specialFolderId;
    /**
     * Left null for folders; for files it is null when the MIME type has no media category.
     */
    private FileType iconType;

    public DriveFileItem(DriveSource driveSource, DriveFileItem parentItem, File file) {
        this.driveSource = driveSource;
        this.parentItem = parentItem;
        this.file = file;
        // Must follow the parentItem and file assignments. It also sets specialFolderId, which
        // bindMiniIcon and hasCustomOpen read later.
        buildPath();
        // Zero when the File has neither a modified nor a trashed time; dateText is then left
        // null.
        lastModified = getTimestamp(file);
        hidden = false;
        directory = isFolder(file);
        // With max 1, only the first owner is shown: owners [A, B] give "A, ..", owners [A] give
        // "A", no owners give "".
        ownersText = joinOwnerNames(file, 1, ", ");
        if (!directory) {
            name = FileUtils.removeExtension(file.getName());
            extension = FileUtils.getExtension(file.getName());
            // A missing Drive size is treated as 0 bytes rather than left unknown.
            size = file.getSize() != null ? file.getSize() : 0L;
            String mime = FileUtils.getMimeType(extension);
            iconType = FileUtils.getMediaCategory(mime);
            // Falls back to category code 0 when the file has no media category.
            thumbnailKey = new ThumbnailKey(iconType != null ? iconType.code : 0,
                    ThumbnailKey.formatForExtension(extension),
                    file.getId(),
                    file);
            sizeText = FileUtils.formatSize(size, null, StorageUtils.DECIMAL_PLACES);
        } else {
            name = file.getName();
        }
        if (lastModified > 0L)
            dateText = FileUtils.formatDate(lastModified);
        // Only the four fictitious ids are unselectable; the real root id is still selectable.
        setSelectable(isNotFictitious(file.getId()));
    }

    @Override
    public String getId() {
        return file.getId();
    }

    /**
     * The prefix gets a trailing slash, so a folder at "My Drive" matches "My Drive/a.txt" but not
     * "My Drive2/a.txt", and an item is never its own ancestor.
     */
    @Override
    public boolean isAncestorOf(FileItem child) {
        // A folder counts as an ancestor of any other item whose path lies under its own path.
        return directory && !child.getPath().equals(path)
                && child.getPath().startsWith(path.endsWith("/") ? path : path + "/");
    }

    @Override
    public StreamableItem getParent() {
        return parentItem;
    }

    /**
     * Returns null for a file, and an array (possibly empty when the source returns null) for a
     * folder.
     */
    @Override
    public StreamableItem[] listChildren(Context context, CancelToken token) {
        StreamableItem[] children;

        if (!directory) {
            children = null;
        } else {
            final List<File> files;
            final List<DriveFileItem> items = new ArrayList<>();

            files = driveSource.listChildren(this.file);
            if (files != null) {
                for (File f : files) {
                    // On cancellation the loop stops, and the items built so far are still
                    // returned.
                    if (token != null && token.isCancelled())
                        break;
                    items.add(new DriveFileItem(this.driveSource, this, f));
                }
            }
            children = items.toArray(new DriveFileItem[items.size()]);
        }
        return children;
    }


    @Override
    public void bindTitleDetail(TextView state) {
        state.setText(ownersText);
    }

    @Override
    public void bindSize(TextView state) {
        state.setText(sizeText);
    }

    @Override
    public void bindDate(TextView state) {
        state.setText(dateText);
    }

    /**
     * Uses bundled drawables for the real root and the three fictitious folders; returns false for
     * anything else so the caller loads an icon another way.
     */
    @Override
    public boolean applyCachedIcon(ImageView icon) {
        boolean ok;

        if (this.getId().equals(driveSource.getRootId())) {
            icon.setImageResource(R.drawable.ic_google_my_drive);
            ok = true;
        } else if (this.getId().equals("fictitiousSharedWithMe")) {
            icon.setImageResource(R.drawable.ic_google_shared_with_me);
            ok = true;
        } else if (this.getId().equals("fictitiousStarred")) {
            icon.setImageResource(R.drawable.ic_google_starred);
            ok = true;
        } else if (this.getId().equals("fictitiousBin")) {
            icon.setImageResource(R.drawable.ic_google_bin);
            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Picks an icon by extension and reports false only when ThumbUtils returns no drawable.
     */
    @Override
    public boolean loadIcon(ImageView icon) {
        Drawable appIcon;
        boolean ok;

        if ((appIcon = ThumbUtils.getAppIconOrDefault(icon.getContext(), extension))
                != null) {
            icon.setImageDrawable(appIcon);
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Badges only items whose path passes through a special folder, and at most one badge is
     * shown, in the order shared, starred, trashed. A badge is skipped when it would repeat the
     * folder's own meaning: a shared and starred file listed under "fictitiousSharedWithMe" gets
     * the star mark, not the share mark.
     */
    @Override
    public boolean bindMiniIcon(ImageView badge) {
        boolean ok;
        final Context c;
        final int padding;

        if (this.specialFolderId != null) {
            c = badge.getContext();
            if (!this.specialFolderId.equals("fictitiousSharedWithMe")
                    && this.file.getShared() != null && this.file.getShared()) {
                // 2 dp of padding on every side, converted to pixels for the badge's resources.
                padding = StorageUtils.dpToPx(c.getResources(), 2);
                badge.setPadding(padding, padding, padding, padding);
                badge.setBackgroundResource(AppHelper.getItemCheckBackgroundRes(c));
                badge.setImageDrawable(AppHelper.getTextColor3Drawable(c, R.drawable.ic_share_mark));
                ok = true;
            } else if (!this.specialFolderId.equals("fictitiousStarred")
                    && this.file.getStarred() != null && this.file.getStarred()) {
                padding = StorageUtils.dpToPx(c.getResources(), 2);
                badge.setPadding(padding, padding, padding, padding);
                badge.setBackgroundResource(AppHelper.getItemCheckBackgroundRes(c));
                badge.setImageDrawable(AppHelper.getTextColor3Drawable(c, R.drawable.ic_star_mark));
                ok = true;
            } else if (!this.specialFolderId.equals("fictitiousBin")
                    && this.file.getTrashed() != null && this.file.getTrashed()) {
                padding = StorageUtils.dpToPx(c.getResources(), 2);
                badge.setPadding(padding, padding, padding, padding);
                badge.setBackgroundResource(AppHelper.getItemCheckBackgroundRes(c));
                badge.setImageDrawable(AppHelper.getTextColor3Drawable(c, R.drawable.ic_delete_mark));
                ok = true;
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public void onOpen(ChooserView options) {
        openFile(options.getContext(), file.getName());
    }

    /**
     * Selection is handed to the source, and true is always returned.
     */
    @Override
    public boolean onSelect(ChooserView options) {
        this.driveSource.selectItem(this);
        return true;
    }

    /**
     * Only folders whose nearest special ancestor is the bin qualify, so browsing into them shows
     * a toast from openCustom instead.
     */
    @Override
    public boolean hasCustomOpen() {
        return directory
                && "fictitiousBin".equals(specialFolderId);
    }

    @Override
    public void openCustom(ChooserView options) {
        final Context c;

        c = options.getContext();
        StorageUtils.showToast(c, c.getString(R.string.you_are_in_the_recycling_bin));
    }

    @Override
    public String getFileName(Context context) {
        return context.getString(R.string.google_drive);
    }

    @Override
    public InputStream openStream() {
        return driveSource.openStream(this.file);
    }

    @Override
    public String getMimeType() {
        return file.getMimeType();
    }

    public File getFile() {
        return file;
    }

    // Builds the path from the ancestor names and remembers the special (root or fictitious) folder it lies in.
    private void buildPath() {
        // Ancestors are collected nearest first, then read from the last index so the path runs
        // top-down. For a top folder "My Drive", a child folder "Docs" and file "a.txt", the path
        // is "My Drive/Docs/a.txt". A slash is added only when a name does not already end with
        // one.
        List<File> parents = new ArrayList<>();
        DriveFileItem parent = this.parentItem;

        while (parent != null) {
            parents.add(parent.file);
            parent = parent.parentItem;
        }
        this.path = "";
        for (int i = parents.size() - 1; i >= 0; i--) {
            File f = parents.get(i);
            this.path += f.getName();
            if (!this.path.endsWith("/"))
                this.path += "/";
            // Later iterations are nearer ancestors and overwrite earlier matches, so the closest
            // special folder wins; the item itself is never checked.
            if (isSameOrFictitious(f.getId(), driveSource.getRootId())) {
                this.specialFolderId = f.getId();
            }
        }
        this.path += file.getName();
    }

    /**
     * Supplies the Drive root id and performs listing, selection and stream opening for every item
     * in the tree.
     */
    public interface DriveSource {
        String getRootId();

        List<File> listChildren(File parent);

        void selectItem(DriveFileItem item);

        InputStream openStream(File file);
    }

    /**
     * Folders are recognised only by the Drive folder MIME type, not by any field on the File.
     */
    public static boolean isFolder(File f) {
        return f.getMimeType().equals("application/vnd.google-apps.folder");
    }

    /**
     * True for the given real root id and the three fictitious folder ids.
     */
    public static boolean isSameOrFictitious(String id, String rootId) {
        return id.equals(rootId) || id.equals("fictitiousSharedWithMe") || id.equals("fictitiousStarred") || id.equals("fictitiousBin");
    }

    /**
     * Passing null as the root id narrows the check to the three fictitious ids, because
     * equals(null) is false; "fictitiousRoot" is added to them.
     */
    public static boolean isFictitiousRoot(String id) {
        return id.equals("fictitiousRoot") || isSameOrFictitious(id, null);
    }

    public static boolean isNotFictitious(String id) {
        return !isFictitiousRoot(id);
    }

    /**
     * Joins display names of up to max permissions. An unnamed "anyone" permission becomes the
     * public-on-the-web label when discoverable, and the anyone-with-the-link label otherwise. Any
     * other unnamed permission becomes "unknown". With max 2 and permissions A, B, C, the result
     * is "A, B, .."; with max 0 or less the stop index is never reached and every name is joined.
     */
    public static String joinPermissionNames(Context c, File gf, int max, String separator) {
        String text = "";
        List<Permission> permissions;
        Permission p;
        String type, name;
        Boolean discoverable;

        permissions = gf.getPermissions();
        if (permissions != null) {
            for (int i = 0; i < permissions.size(); i++) {
                p = (Permission) permissions.get(i);
                name = p.getDisplayName();
                if (name == null) {
                    type = p.getType();
                    discoverable = p.getAllowFileDiscovery();
                    if ("anyone".equals(type)) {
                        if (discoverable != null && discoverable)
                            name = c.getString(R.string.public_on_the_web);
                        else
                            name = c.getString(R.string.anyone_with_the_link);
                    } else {
                        name = c.getString(R.string.unknown);
                    }
                }
                text += name;
                // Index max-1 is the last one shown, and ".." is appended only if more entries
                // exist beyond it.
                if (i == max - 1) {
                    if (permissions.size() > max) {
                        text += separator + "..";
                    }
                    break;
                } else {
                    if (i < permissions.size() - 1) {
                        text += separator;
                    }
                }
            }
        }
        return text;
    }

    /**
     * Same truncation rules as joinPermissionNames, applied to owner display names.
     */
    public static String joinOwnerNames(File gf, int max, String separator) {
        String text = "";
        List<User> owners;

        owners = gf.getOwners();
        if (owners != null) {
            for (int i = 0; i < owners.size(); i++) {
                text += owners.get(i).getDisplayName();
                if (i == max - 1) {
                    if (owners.size() > max) {
                        text += separator + "..";
                    }
                    break;
                } else {
                    if (i < owners.size() - 1) {
                        text += separator;
                    }
                }
            }
        }
        return text;
    }

    /**
     * Prefers the modified time and falls back to the trashed time; 0 means neither is known.
     */
    public static long getTimestamp(File gf) {
        long time;

        if (gf.getModifiedTime() != null)
            time = gf.getModifiedTime().getValue();
        else if (gf.getTrashedTime() != null)
            time = gf.getTrashedTime().getValue();
        else
            time = 0L;
        return time;
    }
}
