/*
 * Probe FileItem that carries only a path, which ItemList uses to search its wrappers by path.
 * Every behavior method is inert: it reports that it does not exist, has no parent or children,
 * binds nothing and handles neither open nor select. Whether a search finds a match depends on the
 * equality it inherits from FileItem.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.comps.ChooserView;

public class LookupItem extends FileItem {

    public LookupItem(String path) {
        this.path = path;
    }

    @Override
    public boolean exists(Context context) {
        return false;
    }

    @Override
    public boolean isAncestorOf(FileItem item) {
        return false;
    }

    @Override
    public FileItem getParentItem() {
        return null;
    }

    @Override
    public FileItem[] getChildren(Context context, CancelToken cancelToken) {
        // An empty array is returned rather than null, so callers can loop over it directly.
        return new FileItem[0];
    }

    @Override
    public void bindTitleDetail(TextView textView) {

    }

    @Override
    public void bindSize(TextView textView) {

    }

    @Override
    public void bindDate(TextView textView) {

    }

    @Override
    public boolean loadIcon(ImageView imageView) {
        return false;
    }

    @Override
    public boolean bindMiniIcon(ImageView imageView) {
        return false;
    }

    @Override
    public void onOpen(ChooserView view) {

    }

    @Override
    public boolean onSelect(ChooserView view) {
        return false;
    }

}
