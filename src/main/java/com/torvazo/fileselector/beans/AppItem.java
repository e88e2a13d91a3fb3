/*
 * Represents installed Android apps as browsable items. An item built with only a name is a root
 * directory, and its children are one AppItem per installed app, each built from that app's
 * ApplicationInfo and its public source file. The child constructor reads file metadata, the label
 * and the formatted texts once, so the bind methods only set precomputed strings. Opening an app
 * item shows the system app-details screen for its package through the owning AppsFragment, and
 * selecting one shows that fragment's item menu. Children share the root's chooser and point back
 * to it as their parent.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ThumbUtils;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.FileType;
import com.torvazo.fileselector.screens.AppsFragment;

import java.util.ArrayList;
import java.util.List;

public class AppItem extends FileItem {

    private ApplicationInfo appInfo;
    private FileRef file;
    private AppsFragment chooser;
    private String title;
    private String sizeText;
    private String dateText;
    private AppItem parent;

    /**
     * Root constructor: it has no file or appInfo, is flagged as a directory and has an empty
     * path. Because file stays null, exists() returns true for it.
     */
    public AppItem(AppsFragment chooser, String name) {
        this.chooser = chooser;
        this.name = name;
        this.directory = true;
        this.path = "";
    }

    /**
     * Child constructor: it copies the chooser from the parent, so the parent must carry one.
     * Everything is read once from appInfo.publicSourceDir.
     */
    public AppItem(AppItem parent, ApplicationInfo appInfo) {
        this.chooser = parent.chooser;
        this.parent = parent;
        this.appInfo = appInfo;

        file = new FileRef(appInfo.publicSourceDir);
        this.path = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.hidden = file.isHidden();
        this.symlink = FileUtils.isSymlink(file);
        // The label is resolved through the PackageManager of the chooser's context.
        this.name = appInfo.loadLabel(chooser.getContext().getPackageManager()).toString();
        this.size = file.length();

        // The thumbnail key combines the APP type code, PNG format and the apk path.
        this.thumbnailKey = new ThumbnailKey(FileType.APP.code, Bitmap.CompressFormat.PNG, this.path);

        // title holds the file's permission string rather than the app name, and bindTitleDetail
        // shows it.
        title = FileUtils.getPermissions(file);
        sizeText = FileUtils.formatSize(size, null, StorageUtils.DECIMAL_PLACES);
        dateText = FileUtils.formatDate(lastModified);

    }

    @Override
    public boolean exists(Context context) {
        // The root item (file is null) always counts as existing; an app item exists only while
        // its apk file exists.
        return file == null || file.exists();
    }

    @Override
    public boolean isAncestorOf(FileItem item) {
        // This checks only direct parentage, by reference, so an item two levels below returns
        // false.
        return item.getParentItem() == this;
    }

    @Override
    public FileItem getParentItem() {
        return parent;
    }

    @Override
    public FileItem[] getChildren(Context context, CancelToken token) {
        AppItem[] children = null;
        List<AppItem> fileItems = new ArrayList<>();

        // Installed apps are listed fresh on each call. Cancelling breaks the loop and returns the
        // items built so far, not null, and null entries are skipped.
        List<ApplicationInfo> apps = StorageUtils.getInstalledApps(context.getPackageManager());
        for(int i = 0; i < apps.size(); i++) {

            if(token != null && token.isCancelled()) {
                break;
            }

            ApplicationInfo app = apps.get(i);
            if(app != null) {
                AppItem item = new AppItem(this, app);
                fileItems.add(item);
            }
        }
        children = fileItems.toArray(new AppItem[fileItems.size()]);
        return children;
    }

    @Override
    public void bindTitleDetail(TextView viewTitle) {
        viewTitle.setText(title);
    }

    @Override
    public void bindSize(TextView viewSummary) {
        viewSummary.setText(sizeText);
    }

    @Override
    public void bindDate(TextView viewDate) {
        viewDate.setText(dateText);
    }

    @Override
    public boolean loadIcon(ImageView imageView) {
        // The icon is read from the apk at path. Returning false when none is found lets the
        // caller fall back to another icon.
        Drawable icon = ThumbUtils.getApkFileIcon(imageView.getContext(), path);
        if(icon != null) {
            imageView.setImageDrawable(icon);
            return true;
        }

        return false;
    }

    @Override
    public boolean bindMiniIcon(ImageView iconView) {
        // Never shows a mini icon.
        return false;
    }

    @Override
    public void onOpen(ChooserView view) {
        // This opens the system details screen for appInfo.packageName from the fragment's host
        // activity.
        StorageUtils.showAppDetails(chooser.getHostActivity(), appInfo.packageName);
    }

    @Override
    public boolean onSelect(ChooserView view) {
        // The fragment shows its menu for this item, and the selection is reported as handled.
        chooser.showItemMenu(this);
        return true;
    }

    public FileRef getFile() {
        return file;
    }
}
