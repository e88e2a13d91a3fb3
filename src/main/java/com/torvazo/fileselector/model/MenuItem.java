/*
 * Menu entries with fixed integer codes, some of which also have a label string and an icon
 * resource. getLabel and getIcon cover only HOME, CONFIG, ABOUT, SHARE, EXIT and UPDATE.
 * TEXT_EDITOR, IMAGE_GALLERY and EXPLORER make both methods throw IllegalArgumentException, so
 * callers must not ask them for either.
 */
package com.torvazo.fileselector.model;

import android.content.Context;

import com.torvazo.fileselector.R;

public enum MenuItem {
	HOME(1),
	CONFIG(2),
	ABOUT(3),
	SHARE(4),
	EXIT(99),
	UPDATE(100),
	TEXT_EDITOR(101),
    IMAGE_GALLERY(102),
    EXPLORER(1000),
    ;

	/**
	 * The codes are not contiguous: 1 to 4, 99, 100 to 102 and 1000.
	 */
	public final int code;

	MenuItem(int code) {
		this.code = code;
	}

	public String getLabel(Context context) {
		String label = null;
		switch (this) {
			case HOME:
				label = context.getString(R.string.home);
				break;
			case CONFIG:
				label = context.getString(R.string.config);
				break;
			case ABOUT:
				label = context.getString(R.string.about);
				break;
			case SHARE:
				label = context.getString(R.string.share_app);
				break;
			case EXIT:
				label = context.getString(R.string.exit);
				break;
			case UPDATE:
				label = context.getString(R.string.update);
				break;
			default:
				throw new IllegalArgumentException("Unk./Invalid view type: " + this);
		}

		return label;
	}

	public int getIcon() {
		// The initial -1 is never returned, because every branch either assigns an icon or throws.
		int icon = -1;
		switch (this) {
			case HOME:
                icon = R.drawable.ic_home;
				break;
			case CONFIG:
				icon = R.drawable.ic_config;
				break;
			case ABOUT:
				icon = R.drawable.ic_info;
				break;
			case SHARE:
				icon = R.drawable.ic_share;
				break;
			case EXIT:
				icon = R.drawable.ic_exit;
				break;
			case UPDATE:
				icon = R.drawable.ic_update;
				break;
			default:
				throw new IllegalArgumentException("Unk./Invalid view type: " + this);
		}
		return icon;
	}
}
