/*
 * Lists the explorer screens, each with a numeric code, and maps each one to a media category, a
 * localized label, a large icon and a small icon. Local types use codes 0 to 8 and cloud types use
 * codes from 100 up. fromCode turns a stored code back into a constant. The two static getters
 * return the local and cloud types without NONE.
 */
package com.torvazo.fileselector.model;

import android.content.Context;

import com.torvazo.common.task.MediaType;
import com.torvazo.fileselector.R;

public enum ExplorerType {

    NONE(0),
    ROOT(1),
    LOCAL_ACCESS(2),
    APPS(3),
    IMGS(4),
    VIDEOS(5),
    MUSIC(6),
    DOCS(7),
    DOWNS(8),

    ONE_DRIVE(100),
    GOOGLE_DRIVE(101),
    DROP_BOX(102);

    /**
     * Scans values() linearly and returns null for an unknown code such as 9 or 103, so callers
     * must handle null.
     */
    public static ExplorerType fromCode(int code) {
        for (ExplorerType s : ExplorerType.values()) {
            if (s.code == code) {
                return s;
            }
        }

        return null;
    }

    /**
     * Returns a new array on each call, so a caller can change it without affecting others.
     */
    public static ExplorerType[] getLocalTypes() {
        return new ExplorerType[] {ROOT, LOCAL_ACCESS, APPS, IMGS, VIDEOS, MUSIC, DOCS, DOWNS};
    }

    /**
     * Returns only GOOGLE_DRIVE, although ONE_DRIVE and DROP_BOX also exist as constants.
     */
    public static ExplorerType[] getCloudTypes() {
        return new ExplorerType[] {GOOGLE_DRIVE};
    }


    /**
     * fromCode returns the first match, so codes must stay unique.
     */
    public final int code;


    ExplorerType(int code) {
        this.code = code;
    }

    /**
     * Only the four media types map to a MediaType. Every other constant, including NONE and the
     * cloud types, gives null.
     */
    public MediaType getMediaCategory() {
        MediaType category;

        switch (this) {
            case IMGS:
                category = MediaType.IMAGE;
                break;
            case VIDEOS:
                category = MediaType.VIDEO;
                break;
            case MUSIC:
                category = MediaType.AUDIO;
                break;
            case DOCS:
                category = MediaType.DOC;
                break;
            default:
                category = null;
        }

        return category;
    }

    /**
     * LOCAL_ACCESS returns a null label, while NONE has no case and throws
     * IllegalArgumentException.
     */
    public String getLabel(Context ctx) {
        String s;

        switch (this) {
            case IMGS:
                s = ctx.getString(R.string.images);
                break;
            case VIDEOS:
                s = ctx.getString(R.string.videos);
                break;
            case MUSIC:
                s = ctx.getString(R.string.music);
                break;
            case DOCS:
                s = ctx.getString(R.string.documents);
                break;
            case ROOT:
                s = ctx.getString(R.string.root);
                break;
            case APPS:
                s = ctx.getString(R.string.apps);
                break;
            case DOWNS:
                s = ctx.getString(R.string.downloads);
                break;
            case ONE_DRIVE:
                s = ctx.getString(R.string.one_drive);
                break;
            case GOOGLE_DRIVE:
                s = ctx.getString(R.string.google_drive);
                break;
            case DROP_BOX:
                s = ctx.getString(R.string.drop_box);
                break;
            case LOCAL_ACCESS:
                s = null;
                break;
            default:
                throw new IllegalArgumentException("Unk./Invalid explorer type: " + this);
        }

        return s;
    }

    /**
     * ROOT and LOCAL_ACCESS return 0, meaning no large icon, and NONE throws.
     */
    public int getIconRes() {
        int iconRes;

        switch (this) {
            case IMGS:
                iconRes = R.drawable.imgs_icon;
                break;
            case VIDEOS:
                iconRes = R.drawable.video_icon;
                break;
            case MUSIC:
                iconRes = R.drawable.music_icon;
                break;
            case DOCS:
                iconRes = R.drawable.docs_icon;
                break;
            case APPS:
                iconRes = R.drawable.apps_icon;
                break;
            case DOWNS:
                iconRes = R.drawable.downs_icon;
                break;
            case ONE_DRIVE:
                iconRes = R.drawable.one_drive_icon;
                break;
            case GOOGLE_DRIVE:
                iconRes = R.drawable.google_drive_icon;
                break;
            case DROP_BOX:
                iconRes = R.drawable.drop_box_icon;
                break;
            case ROOT:
            case LOCAL_ACCESS:
                iconRes = 0;
                break;
            default:
                throw new IllegalArgumentException("Unk./Invalid explorer type: " + this);
        }

        return iconRes;
    }

    /**
     * Unlike getIconRes, every type except NONE has a small icon; NONE throws.
     */
    public int getSmallIconRes() {
        int iconRes;

        switch (this) {
            case IMGS:
                iconRes = R.drawable.ic_image;
                break;
            case VIDEOS:
                iconRes = R.drawable.ic_movie;
                break;
            case MUSIC:
                iconRes = R.drawable.ic_music_note;
                break;
            case DOCS:
                iconRes = R.drawable.ic_file;
                break;
            case ROOT:
                iconRes = R.drawable.ic_slash;
                break;
            case LOCAL_ACCESS:
                iconRes = R.drawable.ic_link;
                break;
            case APPS:
                iconRes = R.drawable.ic_android;
                break;
            case DOWNS:
                iconRes = R.drawable.ic_file_download;
                break;
            case ONE_DRIVE:
                iconRes = R.drawable.ic_one_drive;
                break;
            case GOOGLE_DRIVE:
                iconRes = R.drawable.ic_google_drive;
                break;
            case DROP_BOX:
                iconRes = R.drawable.ic_drop_box;
                break;
            default:
                throw new IllegalArgumentException("Unk./Invalid explorer type: " + this);
        }

        return iconRes;
    }

}
