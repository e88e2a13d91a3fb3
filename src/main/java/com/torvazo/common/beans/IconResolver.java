/*
 * Turns file kinds, extensions and exact base names into drawable resource ids for list icons.
 * Kind-based choices start from a ThumbnailKey type code mapped through FileType. getKeyIcon
 * returns the configured kind icon and falls back to loadingIcon. getFallbackIcon returns the
 * "unknown" variants and falls back to unknownFileIcon. getVideoOverlayIcon marks videos only.
 * Extension and name lookups read two HashMaps and return 0 when nothing is registered. Every id
 * can be replaced through a setter, and clearIcons empties both maps.
 */
package com.torvazo.common.beans;

import android.content.Context;

import com.torvazo.common.Resources2;
import com.torvazo.common.task.FileType;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class IconResolver {


    /**
     * Keys are matched exactly by HashMap, so "TXT" does not find an entry stored under "txt".
     */
    protected final Map<String, Integer> extensionIcons = new HashMap<>();

    /**
     * Read by getNameIcon with an exact, case-sensitive match on the base name.
     */
    protected final Map<String, Integer> nameIcons = new HashMap<>();

    protected final Context context;

    protected final Random random;

    protected int directoryIcon = Resources2.Drawable2.directory;

    /**
     * Starts equal to directoryIcon, so selected and unselected directories look the same until
     * setSelectedDirectoryIcon is called.
     */
    protected int selectedDirectoryIcon = Resources2.Drawable2.directory;

    protected int groupIcon = Resources2.Drawable2.directory;

    protected int directoryBackIcon = Resources2.Drawable2.directory_back;

    protected int directoryFrontIcon = Resources2.Drawable2.directory_front;

    protected int symlinkIcon = Resources2.Drawable2.symlink_arrow;

    protected int brokenSymlinkIcon = Resources2.Drawable2.symlink_arrow_broken;

    protected int loadingIcon = Resources2.Drawable2.loading;

    protected int unknownFileIcon = Resources2.Drawable2.unk_file;

    protected int unknownImageIcon = Resources2.Drawable2.unk_image_file;

    protected int unknownVideoIcon = Resources2.Drawable2.unk_video_file;

    protected int unknownAudioIcon = Resources2.Drawable2.unk_audio_file;

    protected int androidIcon = Resources2.Drawable2.android_icon;

    protected int videoOverlayIcon = Resources2.Drawable2.video_overlap;

    /**
     * These four start at 0. Until their setters run, getKeyIcon returns loadingIcon for images,
     * videos, audio and apps.
     */
    protected int imageIcon;

    protected int videoIcon;

    protected int audioIcon;

    protected int appIcon;

    public IconResolver(final Context context) {
        this.context = context;
        this.random = new Random();
        // The only default entry; clearIcons removes it along with everything else.
        putExtensionIcon("txt", Resources2.Drawable2.txt_file);
    }

    public int getDirectoryIcon(final boolean selected) {
        return selected ? this.selectedDirectoryIcon : this.directoryIcon;
    }

    public int getDirectoryBackIcon() {
        return this.directoryBackIcon;
    }

    public int getDirectoryFrontIcon() {
        return this.directoryFrontIcon;
    }

    public int getKeyIcon(final ThumbnailKey thumbnailKey) {
        int icon = 0;

        // This branch skips the loading fallback below, so a groupIcon set to 0 is returned as 0.
        if (thumbnailKey != null && thumbnailKey.getType() == FileType.GROUP.code) {
            icon = this.groupIcon;
        } else {
            if (thumbnailKey != null) {
                // A code with no FileType, which comes back as null here, or a kind outside these
                // cases leaves icon at 0.
                final FileType ft = FileType.fromCode(thumbnailKey.getType());
                if (ft != null) {
                    switch (ft) {
                        case IMAGE:
                        case HTTP_IMAGE:
                            icon = this.imageIcon;
                            break;
                        case VIDEO:
                            icon = this.videoIcon;
                            break;
                        case AUDIO:
                            icon = this.audioIcon;
                            break;
                        case APP:
                            icon = this.appIcon;
                            break;
                        case GROUP:
                            icon = this.groupIcon;
                            break;
                        default:

                            break;
                    }
                }
            }

            // For example, a VIDEO key with videoIcon still 0, or a null key, ends here and gets
            // loadingIcon.
            if (icon == 0) {
                icon = this.loadingIcon;
            }
        }

        return icon;
    }

    public int getFallbackIcon(final ThumbnailKey thumbnailKey) {
        int icon = 0;

        // A null key, an unmapped code or a configured id of 0 all end at unknownFileIcon. For
        // example, an AUDIO key gives unknownAudioIcon unless that was set to 0.
        if (thumbnailKey != null) {
            final FileType ft = FileType.fromCode(thumbnailKey.getType());
            if (ft != null) {
                switch (ft) {

                    case IMAGE:
                    case HTTP_IMAGE:
                        icon = this.unknownImageIcon;
                        break;
                    case VIDEO:
                        icon = this.unknownVideoIcon;
                        break;
                    case AUDIO:
                        icon = this.unknownAudioIcon;
                        break;
                    case APP:
                        icon = this.androidIcon;
                        break;
                    case GROUP:
                        icon = this.groupIcon;
                        break;
                    default:

                        break;

                }
            }
        }

        if (icon == 0) {
            icon = this.unknownFileIcon;
        }

        return icon;
    }

    public int getVideoOverlayIcon(final ThumbnailKey thumbnailKey) {
        // Compares the raw type code, so it needs no FileType lookup. A result of 0 means no
        // overlay.
        return thumbnailKey != null && thumbnailKey.getType() == FileType.VIDEO.code
                ? this.videoOverlayIcon : 0;
    }

    public int getExtensionIcon(final String extension) {
        if (extension != null) {
            // 0 doubles as "not registered", so an entry stored with id 0 cannot be told apart
            // from a missing one.
            final Integer icon = this.extensionIcons.get(extension);
            if (icon != null) {
                return icon;
            }
        }
        return 0;
    }

    public int getSymlinkIcon(final boolean isBroken) {
        return !isBroken ? this.symlinkIcon : this.brokenSymlinkIcon;
    }

    public int getNameIcon(final String fileBaseName) {
        if (fileBaseName != null) {
            final Integer icon = this.nameIcons.get(fileBaseName);
            if (icon != null) {
                return icon;
            }
        }
        return 0;
    }

    public void clearIcons() {
        // Only the maps are emptied; per-kind, directory and symlink ids keep their values.
        this.extensionIcons.clear();
        this.nameIcons.clear();
    }

    public void putExtensionIcon(final String ext, final int iconResId) {
        // Replaces any id already stored for the same extension string.
        this.extensionIcons.put(ext, iconResId);
    }

    public void setDirectoryIcon(final int directoryIcon) {
        this.directoryIcon = directoryIcon;
    }

    public void setSelectedDirectoryIcon(final int selectedDirectoryIcon) {
        this.selectedDirectoryIcon = selectedDirectoryIcon;
    }

    public void setGroupIcon(final int groupIcon) {
        this.groupIcon = groupIcon;
    }

    public void setDirectoryBackIcon(final int directoryBackIcon) {
        this.directoryBackIcon = directoryBackIcon;
    }

    public void setDirectoryFrontIcon(final int directoryFrontIcon) {
        this.directoryFrontIcon = directoryFrontIcon;
    }

    public void setSymlinkIcon(final int symlinkIcon) {
        this.symlinkIcon = symlinkIcon;
    }

    public void setBrokenSymlinkIcon(final int brokenSymlinkIcon) {
        this.brokenSymlinkIcon = brokenSymlinkIcon;
    }

    public void setImageIcon(final int imageIcon) {
        this.imageIcon = imageIcon;
    }

    public void setVideoIcon(final int videoIcon) {
        this.videoIcon = videoIcon;
    }

    public void setAudioIcon(final int audioIcon) {
        this.audioIcon = audioIcon;
    }

    public void setAppIcon(final int appIcon) {
        this.appIcon = appIcon;
    }

    public void setUnknownFileIcon(final int unknownFileIcon) {
        this.unknownFileIcon = unknownFileIcon;
    }

    public void setUnknownImageIcon(final int unknownImageIcon) {
        this.unknownImageIcon = unknownImageIcon;
    }

    public void setUnknownVideoIcon(final int unknownVideoIcon) {
        this.unknownVideoIcon = unknownVideoIcon;
    }

    public void setUnknownAudioIcon(final int unknownAudioIcon) {
        this.unknownAudioIcon = unknownAudioIcon;
    }

    public void setAndroidIcon(final int androidIcon) {
        this.androidIcon = androidIcon;
    }

    public void setVideoOverlayIcon(final int videoOverlayIcon) {
        this.videoOverlayIcon = videoOverlayIcon;
    }
}
