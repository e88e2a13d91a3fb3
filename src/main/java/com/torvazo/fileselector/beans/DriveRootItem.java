/*
 * Provides the Google Drive entry among the media providers. Listing is left to ProviderItem.
 * Opening launches the explorer through FileSelectorMenus with the inherited file, and selecting
 * shows this item's menu on the owning MediaFragment.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.ProviderItem;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.MediaType;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.screens.MediaFragment;

public class DriveRootItem extends ProviderItem {
    private static final String TAG = DriveRootItem.class.getName();

    public DriveRootItem(MediaFragment source, MediaType type, String name) {
        super(source, type, name);
    }

    @Override
    public ProviderItem[] listChildren(Context context, CancelToken token) {
        return super.listChildren(context, token);
    }

    @Override
    public void onOpen(ChooserView options) {
        FileSelectorMenus.launchExplorerIntent(options, file);
    }

    @Override
    public boolean onSelect(ChooserView options) {
        getMediaFragment().showItemMenu(this);
        return true;
    }

    /**
     * The cast matches the constructor, which only takes a MediaFragment as its source.
     */
    public MediaFragment getMediaFragment() {
        return (MediaFragment) this.source;
    }

}
