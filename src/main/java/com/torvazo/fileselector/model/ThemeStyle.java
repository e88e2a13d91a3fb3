/*
 * App themes, each pairing a persisted id with a style resource and mapping to primary, accent and
 * text color resources. Light themes use ids 1 to 3 and dark themes ids 100 to 102. getTextColor
 * splits on those groups, giving black text for light themes and white for dark ones.
 */
package com.torvazo.fileselector.model;

import android.content.Context;

import com.torvazo.fileselector.R;

public enum ThemeStyle {

	LIGHT(1, R.style.AppTheme_Light),
	LIGHT_1(2, R.style.AppTheme_Light_1),
	LIGHT_2(3, R.style.AppTheme_Light_2),
	
	DARK(100, R.style.AppTheme_Dark),
	DARK_1(101, R.style.AppTheme_Dark_1),
	DARK_2(102, R.style.AppTheme_Dark_2);
	
	/**
	 * Returns def when no id matches, for example id 4 or 103.
	 */
	public static ThemeStyle fromId(int id, ThemeStyle def) {
		ThemeStyle type = def;
		
		for (ThemeStyle t : ThemeStyle.values()) {
			if (t.id == id) {
				type = t;
				break;
			}
		}
		return type;
	}
	
	public final int id;
	public final int styleRes;
	
	ThemeStyle(int id, int styleRes) {
		this.id = id;
		this.styleRes = styleRes;
	}
	
	/**
	 * Returns a color resource id, not a resolved color value, so callers resolve it through
	 * resources.
	 */
	public int getPrimaryColor() {		
		int rid;
		
		switch (this) {
			case LIGHT:
				rid = R.color.blueine;
				break;
			case LIGHT_1:
				rid = R.color.orange_red;
				break;
			case LIGHT_2:
				rid = R.color.firebrick;
				break;
			case DARK:
				rid = R.color.dark_green;
				break;
			case DARK_1:
				rid = R.color.rebeccapurple;
				break;
			case DARK_2:
				rid = R.color.saddle_brown;
				break;
			default:
				throw new IllegalArgumentException("Unk. theme type: " + this);
		}

		return rid;
	}
	
	/**
	 * Returns a color resource id, paired per theme with the primary color above.
	 */
	public int getAccentColor() {
		int rid;
		
		switch (this) {
			case LIGHT:
				rid = R.color.gui_gray_1;
				break;
			case LIGHT_1:
				rid = R.color.light_yellow;
				break;
			case LIGHT_2:
				rid = R.color.white_smoke;
				break;
			case DARK:
				rid = R.color.very_dark_gray;
				break;
			case DARK_1:
				rid = R.color.midnight_blue;
				break;
			case DARK_2:
				rid = R.color.dim_gray;
				break;
			default:
				throw new IllegalArgumentException("Unk. theme type: " + this);
		}

		return rid;
	}
	
	public int getTextColor() {
		int rid;
		
		switch (this) {
			case LIGHT:
			case LIGHT_1:
			case LIGHT_2:
				rid = R.color.black;
				break;
			case DARK:
			case DARK_1:
			case DARK_2:
				rid = R.color.white;
				break;
			default:
				throw new IllegalArgumentException("Unk. theme type: " + this);
		}

		return rid;
	}

	/**
	 * Labels are numbered by declaration order, not by id. For example, DARK has ordinal 3 and
	 * gets the number 4, so reordering the constants renumbers the labels.
	 */
	public String getLabel(Context ctx) {
		return ctx.getString(R.string.style) + " " + (ordinal() + 1);
	}
}
