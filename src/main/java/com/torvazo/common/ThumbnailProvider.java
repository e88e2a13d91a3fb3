/*
 * Creates thumbnails on demand for ThumbnailKeys, choosing a creator from the key's type code and
 * a target size from three sizes that are read from resources and capped in the constructor. HTTP
 * images come straight from ThumbUtils.createThumbData. Other supported types yield a bitmap that
 * is wrapped in a BitmapEntry, with a FileSignature added when the type is file-backed. Unknown
 * codes, unsupported types and failed decodes all give null.
 */
package com.torvazo.common;

import android.content.Context;
import android.graphics.Bitmap;
import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.ImageContext;
import com.torvazo.common.task.ThumbSize;

public class ThumbnailProvider implements ImageContext {

    private final static String LOG_TAG = ThumbnailProvider.class.getName();

    private Size smallSize, mediumSize, bigSize;

    private Context context;

    public ThumbnailProvider(Context context) {
        this.context = context;

        smallSize = new Size(context.getResources(), ThumbSize.SMALL);
        mediumSize = new Size(context.getResources(), ThumbSize.MEDIUM);
        bigSize = new Size(context.getResources(), ThumbSize.BIG);

        //limit thumbnail sizes
        if (smallSize.getWidth() > 96) {
            smallSize.setWidth(96);
            smallSize.setHeight(96);
        }

        if (mediumSize.getWidth() > 192) {
            mediumSize.setWidth(192);
            mediumSize.setHeight(192);
        }

        if (bigSize.getWidth() > 384) {
            bigSize.setWidth(384);
            bigSize.setHeight(384);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Size getSize(ThumbSize type) {
        switch (type) {
            case SMALL:
                return smallSize;
            case MEDIUM:
                return mediumSize;
            case BIG:
                return bigSize;
            default:
                throw new IllegalArgumentException("Invalid size type: " + type);
        }
    }

    @Override
    public BitmapEntry resolve(ThumbnailKey key, ThumbSize type, boolean onDisk) {
        BitmapEntry output;
        Bitmap image;
        FileSignature thumb = null;

        //create a new thumbnail
        FileType fileType = FileType.fromCode(key.getType());

        Size size = getSize(type);
        if (fileType != null) {
            switch (fileType) {
                case HTTP_IMAGE:
                    // Returned as is, without the FileSignature step below.
                    return ThumbUtils.createThumbData(key.getFileId(), size, onDisk);
                case IMAGE:
                    image = ThumbUtils.decodeThumb(key.getFileId(), size, true, onDisk);
                    break;
                case VIDEO:
                    image = ThumbUtils.createVideoThumb(key.getFileId(), size, onDisk);
                    break;
                case AUDIO:
                    image = ThumbUtils.createAudioThumb(context.getContentResolver(), key.getFileId(), size, onDisk);
                    break;
                case APP:
                    image = ThumbUtils.createIconThumb(context, key.getFileId(), size, onDisk);
                    break;
                default:
                    // Known codes with no creator here are logged and give a null result.
                    Logger.debug(LOG_TAG, "Unsupported thumb type: " + key.getType());
                    image = null;
            }

            // The signature lets the stored thumbnail be tied to the key's file; types that are
            // not file-backed get an entry with no signature.
            if (image != null && fileType.isFileBacked()) {
                thumb = new FileSignature(key.getType(), key.getFormat(),
                        new FileRef(key.getFileId()), true, null);
            }
        } else {
            image = null;
        }

        if (image == null) {
            output = null;
        } else {
            output = new BitmapEntry(image, thumb);
        }

        return output;
    }

}
