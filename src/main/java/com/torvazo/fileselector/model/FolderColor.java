/*
 * Folder icon colors, each with a numeric code, a localized label and a pair of drawables for full
 * and empty folders. fromCode turns a stored code into a color, falling back to a value the caller
 * supplies. getIconForFile picks the full or empty drawable by listing a directory's contents.
 */
package com.torvazo.fileselector.model;

import android.content.Context;

import com.torvazo.common.FileRef;
import com.torvazo.fileselector.R;

public enum FolderColor {

	LIGHT_BLUE(1),
	PURPLE(2),
	PINK(3),
	RED(4),
	ORANGE(5),
	YELLOW(6),
	GREEN(7),
	GRAY(8),
	DARK_GRAY(9);	
	
	/**
	 * Unlike ExplorerType.fromCode, this returns null only if def is null; for example, code 10
	 * gives def.
	 */
	public static FolderColor fromCode(int code, FolderColor def) {
		FolderColor color = def;
		
		for (FolderColor fi : FolderColor.values()) {
			if (fi.code == code) {
				color = fi;
				break;
			}
		}
		
		return color;
	}
	
	public final int code;
	
	
	FolderColor(int code) {
		this.code = code;
	}
	
	/**
	 * full selects the filled variant. The default branch throws only if a constant lacks a case.
	 */
	public int getIconRes(boolean full) {
		int rid;
		
		switch (this) {
			case LIGHT_BLUE:
				rid = full ? R.drawable.light_blue_full_folder : R.drawable.light_blue_empty_folder;
				break;
			case PURPLE:
				rid = full ? R.drawable.purple_full_folder : R.drawable.purple_empty_folder;
				break;
			case PINK:
				rid = full ? R.drawable.pink_full_folder : R.drawable.pink_empty_folder;
				break;
			case RED:
				rid = full ? R.drawable.red_full_folder : R.drawable.red_empty_folder;
				break;
			case ORANGE:
				rid = full ? R.drawable.orange_full_folder : R.drawable.orange_empty_folder;
				break;
			case YELLOW:
				rid = full ? R.drawable.yellow_full_folder : R.drawable.yellow_empty_folder;
				break;
			case GREEN:
				rid = full ? R.drawable.green_full_folder : R.drawable.green_empty_folder;
				break;
			case GRAY:
				rid = full ? R.drawable.gray_full_folder : R.drawable.gray_empty_folder;
				break;
			case DARK_GRAY:
				rid = full ? R.drawable.dark_gray_full_folder : R.drawable.dark_gray_empty_folder;
				break;
			default:
				throw new IllegalArgumentException("Unk. folder icon: " + this);
		}

		return rid;
	}
	
	/**
	 * Non-directories keep defResId. A directory counts as full when list() returns at least one
	 * entry, and a null result counts as empty. Each call lists the whole directory.
	 */
	public int getIconForFile(FileRef fileRef, int defResId) {
		int rid = defResId;
		
		if (fileRef.isDirectory()) {
			String[] files = fileRef.list();
			rid = getIconRes(files != null && files.length > 0);
		}
		
		return rid;
	}

	/**
	 * Each constant maps to its own localized string resource.
	 */
	public String getLabel(Context ctx) {
		String s;
		
		switch (this) {
			case LIGHT_BLUE:
				s = ctx.getString(R.string.light_blue);
				break;
			case PURPLE:
				s = ctx.getString(R.string.purple);
				break;
			case PINK:
				s = ctx.getString(R.string.pink);
				break;
			case RED:
				s = ctx.getString(R.string.red);
				break;
			case ORANGE:
				s = ctx.getString(R.string.orange);
				break;
			case YELLOW:
				s = ctx.getString(R.string.yellow);
				break;
			case GREEN:
				s = ctx.getString(R.string.green);
				break;
			case GRAY:
				s = ctx.getString(R.string.gray);
				break;
			case DARK_GRAY:
				s = ctx.getString(R.string.dark_gray);
				break;
			default:
				throw new IllegalArgumentException("Unk. folder icon: " + this);
		}
		
		return s;
	}
}
