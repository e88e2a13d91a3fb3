/*
 * Static helpers that produce icons and thumbnail bitmaps for packages, installed apps, image,
 * video and audio files, and remote images. Bitmap helpers shape their result to targetSize with
 * BitmapUtils, fitting when fullSize is set and otherwise scaling or only rotating.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.Size;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.ThumbnailKind;

import java.util.List;

public class ThumbUtils {

    private static final String TAG = ThumbUtils.class.getName();

    public static Drawable getFileIcon(Context ctx, String filePath) {
        // The extension is compared case-insensitively, so "APK" counts; other files get the icon
        // of an app that can open them.
        if ("apk".equalsIgnoreCase(FileUtils.getFileExtension(new FileRef(filePath)))) {
            return getApkFileIcon(ctx, filePath);
        } else {
            return getInstalledAppIcon(ctx, filePath);
        }
    }

    public static Drawable getInstalledAppIcon(Context context, String source) {
        Drawable ret = null;
        // Takes the first matching activity; returns null when none matches.
        List<ResolveInfo> infos = StorageUtils.queryActivitiesForFile(context.getPackageManager(), source);
        if (infos != null && !infos.isEmpty()) {
            ret = infos.get(0).loadIcon(context.getPackageManager());
        }
        return ret;
    }

    public static Drawable getApkFileIcon(Context context, String source) {
        Drawable ret = null;
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(source, PackageManager.GET_ACTIVITIES);
        if (info != null && info.applicationInfo != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing both source dirs at the archive path lets loadIcon read the icon from the
            // uninstalled package; an unreadable archive gets the generic android_icon.
            appInfo.sourceDir = source;
            appInfo.publicSourceDir = source;
            ret = appInfo.loadIcon(context.getPackageManager());
        } else {
            ret = StorageUtils.getDrawable(context, R.drawable.android_icon);
        }
        return ret;
    }

    public static Drawable getAppIconOrDefault(Context context, String typeOrPkg) {
        Drawable ret = null;
        // The literal "apk" type gets the generic icon without a package query; otherwise the
        // first activity for the type supplies it, or null when none exists.
        if ("apk".equalsIgnoreCase(typeOrPkg)) {
            ret = StorageUtils.getDrawable(context, R.drawable.android_icon);
        } else {
            List<ResolveInfo> infos = StorageUtils.queryActivitiesForType(context.getPackageManager(), typeOrPkg);
            if (infos != null && !infos.isEmpty()) {
                ret = infos.get(0).loadIcon(context.getPackageManager());
            }
        }
        return ret;
    }

    public static Bitmap decodeThumb(String filePath, Size targetSize, boolean fixOrientation, boolean fullSize) {
        Bitmap thumb =
            fullSize ? BitmapUtils.decodeFile(filePath, targetSize) : BitmapUtils.decodeFile(filePath, targetSize);
        // Full size fits the decoded image to targetSize, after EXIF orientation when asked;
        // otherwise the decode is kept and only rotated when fixOrientation is set.
        if (fullSize) {
            if (fixOrientation) {
                thumb = BitmapUtils.orientAndFit(filePath, thumb, targetSize, true);
            } else {
                thumb = BitmapUtils.fitToSize(thumb, targetSize, true);
            }
        } else {
            if (fixOrientation) {
                thumb = BitmapUtils.applyExifRotation(filePath, thumb, true);
            }
        }
        return thumb;
    }

    public static Bitmap createVideoThumb(String filePath, Size targetSize, boolean fullSize) {
        // The frame is taken at the platform's full-screen thumbnail kind and then resized.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        if (fullSize) {
            thumb = BitmapUtils.fitToSize(thumb, targetSize, true);
        } else {
            thumb = BitmapUtils.scaleToSize(thumb, targetSize, true);
        }
        return thumb;
    }

    public static Bitmap createAudioThumb(ContentResolver cr, String filePath, Size targetSize, boolean fullSize) {
        // Uses the media store's full-screen thumbnail for the audio file's path.
        Bitmap thumb = MediaStoreUtil.getThumbnailByPath(cr, MediaType.AUDIO, filePath,
            ThumbnailKind.FULL_SCREEN_KIND, targetSize);
        if (fullSize) {
            thumb = BitmapUtils.fitToSize(thumb, targetSize, true);
        } else {
            thumb = BitmapUtils.scaleToSize(thumb, targetSize, true);
        }
        return thumb;
    }

    public static Bitmap createIconThumb(Context ctx, String filePath, Size targetSize, boolean fullSize) {
        // An archive with no readable package info still yields a bitmap of the generic
        // android_icon.
        Bitmap thumb = BitmapUtils.drawableToBitmap(getApkFileIcon(ctx, filePath));
        if (fullSize) {
            thumb = BitmapUtils.fitToSize(thumb, targetSize, true);
        } else {
            thumb = BitmapUtils.scaleToSize(thumb, targetSize, true);
        }
        return thumb;
    }

    public static BitmapEntry createThumbData(String imageUrl, Size targetDims, boolean fullSize) {
        // A null entry from the fetch is returned unchanged; a non-null one is fitted only when
        // fullSize is set.
        BitmapEntry data = BitmapUtils.fetchFromUrl(imageUrl, targetDims, null);
        if (fullSize && data != null) {
            data.setBitmap(BitmapUtils.fitToSize(data.getBitmap(), targetDims, true));
        }
        return data;
    }
}
