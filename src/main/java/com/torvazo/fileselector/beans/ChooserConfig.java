/*
 * Parcelable settings for a chooser: a mode, root and current paths, a filter, a default name and
 * seven boolean flags. writeToParcel and the Parcel constructor must write and read fields in the
 * same order. Booleans travel as the ints 1 or 0, and the mode travels as its code, with 0 written
 * for a null mode and read back through ChooserFilter.fromCode. selectable, writable and openable
 * have no setters, so they stay false unless they arrive through a parcel.
 */
package com.torvazo.fileselector.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvazo.common.task.ChooserFilter;

public class ChooserConfig implements Parcelable {

	private ChooserFilter mode;
	private String rootPath;
	private String currentPath;
	private String filter;
	private String defaultName;
	private boolean multiSelect;
	private boolean multiple;
	private boolean folderOnly;
	private boolean selectable;
	private boolean writable;
	private boolean onlyDirs;
	private boolean openable;

	/**
	 * The public constructor sets only the mode and paths, so the other strings are null and every
	 * flag is false.
	 */
	public ChooserConfig(ChooserFilter mode, String rootPath, String currentPath) {
		this.mode = mode;
		this.rootPath = rootPath;
		this.currentPath = currentPath;
	}

	/**
	 * The read order mirrors writeToParcel exactly. Adding a field in one method but not the other
	 * shifts every later value.
	 */
	protected ChooserConfig(Parcel in) {
		mode = ChooserFilter.fromCode(in.readInt());
		rootPath = in.readString();
		currentPath = in.readString();
		filter = in.readString();
		defaultName = in.readString();
		// Any int other than 1 reads back as false.
		multiSelect = in.readInt() == 1;
		multiple = in.readInt() == 1;
		folderOnly = in.readInt() == 1;
		selectable = in.readInt() == 1;
		writable = in.readInt() == 1;
		onlyDirs = in.readInt() == 1;
		openable = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null mode is written as 0; what comes back when it is read depends on
		// ChooserFilter.fromCode.
		dest.writeInt(mode != null?mode.code:0);
		dest.writeString(rootPath);
		dest.writeString(currentPath);
		dest.writeString(filter);
		dest.writeString(defaultName);
		dest.writeInt(multiSelect ?1:0);
		dest.writeInt(multiple ?1:0);
		dest.writeInt(folderOnly ?1:0);
		dest.writeInt(selectable?1:0);
		dest.writeInt(writable?1:0);
		dest.writeInt(onlyDirs?1:0);
		dest.writeInt(openable?1:0);
	}

	@Override
	public int describeContents() {
		// 0 is returned because the contents hold no file descriptors.
		return 0;
	}

	/**
	 * Parcelable uses CREATOR to rebuild instances and arrays from a parcel.
	 */
	public static final Creator<ChooserConfig> CREATOR = new Creator<ChooserConfig>() {
		@Override
		public ChooserConfig createFromParcel(Parcel in) {
			return new ChooserConfig(in);
		}

		@Override
		public ChooserConfig[] newArray(int size) {
			return new ChooserConfig[size];
		}
	};

	public ChooserFilter getMode() {
		return mode;
	}

	public void setMode(ChooserFilter mode) {
		this.mode = mode;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isFolderOnly() {
		return folderOnly;
	}

	public void setFolderOnly(boolean folderOnly) {
		this.folderOnly = folderOnly;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isWritable() {
		return writable;
	}

	public boolean isOnlyDirs() {
		return onlyDirs;
	}

	public void setOnlyDirs(boolean onlyDirs) {
		this.onlyDirs = onlyDirs;
	}

	public boolean isOpenable() {
		return openable;
	}
}
