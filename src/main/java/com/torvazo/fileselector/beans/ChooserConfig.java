package com.torvazo.fileselector.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvazo.common.task.ChooserFilter;

/**
 * Chooser options passed between components as a Parcelable. selectable, writable and openable
 * have no setters, so after the public constructor they stay false; only the Parcel constructor
 * can set them.
 */
public class ChooserConfig implements Parcelable {

	private ChooserFilter mode;
	private String type;
	private String path;
	private String filter;
	private String defaultName;
	private boolean showHidden;
	private boolean multiple;
	private boolean folderOnly;
	private boolean selectable;
	private boolean writable;
	private boolean preview;
	private boolean openable;

	public ChooserConfig(ChooserFilter mode, String type, String path) {
		this.mode = mode;
		this.type = type;
		this.path = path;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
	 * needs the same change in both places.
	 */
	protected ChooserConfig(Parcel in) {
		mode = ChooserFilter.fromCode(in.readInt());
		type = in.readString();
		path = in.readString();
		filter = in.readString();
		defaultName = in.readString();
		// Booleans travel as ints with 1 meaning true; any other value reads as false.
		showHidden = in.readInt() == 1;
		multiple = in.readInt() == 1;
		folderOnly = in.readInt() == 1;
		selectable = in.readInt() == 1;
		writable = in.readInt() == 1;
		preview = in.readInt() == 1;
		openable = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null mode is written as code 0, so the reader gets whatever ChooserFilter.fromCode(0)
		// returns.
		dest.writeInt(mode != null?mode.code:0);
		dest.writeString(type);
		dest.writeString(path);
		dest.writeString(filter);
		dest.writeString(defaultName);
		dest.writeInt(showHidden ?1:0);
		dest.writeInt(multiple ?1:0);
		dest.writeInt(folderOnly ?1:0);
		dest.writeInt(selectable?1:0);
		dest.writeInt(writable?1:0);
		dest.writeInt(preview?1:0);
		dest.writeInt(openable?1:0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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

	public boolean isShowHidden() {
		return showHidden;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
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

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public boolean isOpenable() {
		return openable;
	}
}
