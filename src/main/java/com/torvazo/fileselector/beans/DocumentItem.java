package com.torvazo.fileselector.beans;

import android.widget.ImageView;

import com.torvazo.common.FileRef;
import com.torvazo.common.beans.FileItem2;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.screens.FolderFragment;

/**
 * Local file shown in a FolderFragment. Opening hands the file to the explorer intent instead of
 * opening it here, and it never shows a mini icon.
 */
public class DocumentItem extends FileItem2 {
	private static final String TAG = DocumentItem.class.getName();

	public DocumentItem(FolderFragment chooser, FileRef file) {
		super(chooser, file);
	}

	@Override
	public boolean bindMiniIcon(ImageView iconView) {
		return false;
	}

	@Override
	public void onOpen(ChooserView view) {
		FileSelectorMenus.launchExplorerIntent(view, resolvedFile);
	}

	/**
	 * Selection always goes to the fragment and reports the event as handled.
	 */
	@Override
	public boolean onSelect(ChooserView view) {
		getChooser().showItemMenu(this);
		return true;
	}


	public FolderFragment getChooser() {
		return (FolderFragment) data;
	}
}
