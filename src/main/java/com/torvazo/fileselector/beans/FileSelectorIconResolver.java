/*
 * Fills the shared IconResolver with this app's drawables. Folder icons come from the folder-color
 * setting, loading placeholders and unknown-type icons are set in the constructor, and group keys
 * get a placeholder chosen by media type. applySettings can be called again after the setting
 * changes to swap the folder icons, and its return value tells whether the selected-folder icon
 * changed.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;

import com.torvazo.common.beans.IconResolver;
import com.torvazo.common.beans.StatusMessage;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.FileType;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.model.FolderColor;
import com.torvazo.fileselector.operations.AppSettings;

public class FileSelectorIconResolver extends IconResolver {

    public FileSelectorIconResolver(Context context) {
        super(context);
        // Folder icons come from settings. The group icon and the directory back and front layers
        // are given resource id 0.
        applySettings();

        setGroupIcon(0);
        setDirectoryBackIcon(0);
        setDirectoryFrontIcon(0);
        setImageIcon(R.drawable.loading_image);
        setVideoIcon(R.drawable.loading_video);
        setAudioIcon(R.drawable.loading_audio);
        setAppIcon(R.drawable.loading_app);

        setUnknownFileIcon(R.drawable.ic_unk_file);
        setUnknownImageIcon(R.drawable.ic_unk_image);
        setUnknownVideoIcon(R.drawable.ic_unk_video);
        setUnknownAudioIcon(R.drawable.ic_unk_audio);
        setAndroidIcon(R.drawable.ic_unk_app);

        setVideoOverlayIcon(R.drawable.ic_video_overlap);
        // txt is the only extension given its own icon here.
        putExtensionIcon("txt", R.drawable.ic_txt_file);

        setSymlinkIcon(R.drawable.ic_symlink_arrow);
        setBrokenSymlinkIcon(R.drawable.ic_symlink_arrow_broken);


    }

    @Override
    public int getKeyIcon(ThumbnailKey a_key) {
        int result;
        if (a_key != null && a_key.getType() == FileType.GROUP.code) {
            StatusMessage status = (StatusMessage) a_key.getExtra();
            switch (status.getMediaType()) {
                case IMAGE:
                    result = R.drawable.loading_image;
                    break;
                case VIDEO:
                    result = R.drawable.loading_video;
                    break;
                case AUDIO:
                    result = R.drawable.loading_audio;
                    break;
                case DOC:
                    result = R.drawable.loading_doc;
                    break;
                default:
                    // Any media type other than IMAGE, VIDEO, AUDIO or DOC is rejected with this
                    // exception.
                    throw new IllegalArgumentException("Unk. media type: " + status.getMediaType());
            }
        } else {
            result = super.getKeyIcon(a_key);
        }

        return result;
    }


    public boolean applySettings() {
        FolderColor folderColor = AppSettings.getInstance(context).getFolderIcon();
        // changed is computed before the setters run, against the old selectedDirectoryIcon.
        // Computed after setSelectedDirectoryIcon, it would always be false.
        boolean changed = folderColor.getIconRes(true) != selectedDirectoryIcon;
        setDirectoryIcon(folderColor.getIconRes(false));
        setSelectedDirectoryIcon(folderColor.getIconRes(true));
        return changed;
    }

}
