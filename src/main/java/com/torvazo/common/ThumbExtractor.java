/*
 * Builds thumbnails for keys that have no usable stored bitmap. extractMode decides, per size or
 * per one type code, whether the extract flag is passed to the creator. The creator is a custom
 * factory if set, otherwise the default ThumbnailProvider, and GROUP keys need a group factory.
 * With a store the result is persisted: in MASSIVE mode all three sizes are derived from one
 * source and stored, in PASSIVE mode only the requested size.
 */
package com.torvazo.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.BitmapStore;
import com.torvazo.common.task.ThumbExtractMode;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.ImageContext;
import com.torvazo.common.task.ScanMode;
import com.torvazo.common.task.ThumbSize;

import static com.torvazo.common.task.ThumbExtractMode.EXTRACT_ALL;
import static com.torvazo.common.task.ThumbExtractMode.EXTRACT_SMALL;
import static com.torvazo.common.task.ThumbExtractMode.EXTRACT_SMALL_AND_MEDIUM;
import static com.torvazo.common.task.ThumbExtractMode.EXTRACT_THUMB_TYPE;
import static com.torvazo.common.task.ThumbExtractMode.NO_EXTRACT;
import static com.torvazo.common.task.ThumbSize.BIG;
import static com.torvazo.common.task.ThumbSize.MEDIUM;
import static com.torvazo.common.task.ThumbSize.SMALL;

public class ThumbExtractor {

    private static final String TAG = ThumbExtractor.class.getName();

    private final BitmapStore thumbStorage;

    /**
     * Picks between storing only the requested size and deriving all sizes from one BIG source.
     */
    private ScanMode loadMode = ScanMode.PASSIVE;

    public interface ThumbFactory {
        BitmapEntry create(ImageContext store, ThumbnailKey dataModel, ThumbSize size, boolean extract);
    }

    public interface GroupThumbFactory {
        BitmapEntry create(ImageContext store, ThumbnailKey dataModel, ThumbSize size, boolean extract);
    }

    private ThumbFactory factory;
    private GroupThumbFactory groupFactory;

    private ThumbExtractMode extractMode;
    private int thumbType;
    private ImageContext defaultStore;


    public ThumbExtractor(Context context, ThumbExtractMode _extractMode, BitmapStore _thumbStorage) {
        extractMode = _extractMode;
        thumbStorage = _thumbStorage;
        defaultStore = new ThumbnailProvider(context);
    }

    /**
     * Modes are cumulative by size. For example, EXTRACT_SMALL_AND_MEDIUM gives true for SMALL and
     * MEDIUM but false for BIG, while NO_EXTRACT and EXTRACT_THUMB_TYPE give false for every size.
     */
    public boolean isSizeExtracted(ThumbSize _size) {
        boolean extract = false;
        switch (_size) {
            case SMALL:
                extract = extractMode == EXTRACT_SMALL
                    || extractMode == EXTRACT_SMALL_AND_MEDIUM
                    || extractMode == EXTRACT_ALL;
                break;
            case MEDIUM:
                extract = extractMode == EXTRACT_SMALL_AND_MEDIUM
                    || extractMode == EXTRACT_ALL;
                break;
            case BIG:
                extract = extractMode == EXTRACT_ALL;
                break;
            default:
                throw new IllegalArgumentException("Invalid size type: " + _size);
        }
        return extract;
    }

    /**
     * Only meaningful in EXTRACT_THUMB_TYPE mode, where thumbType holds the single type code to
     * extract.
     */
    public boolean isThumbTypeExtracted(int type) {
        return extractMode == EXTRACT_THUMB_TYPE && thumbType == type;
    }

    /**
     * Example: after setExtractThumbType(3), a type 3 key is extracted at every size and any other
     * type at none.
     */
    public boolean shouldExtract(ThumbSize _size, int type) {
        return extractMode != NO_EXTRACT && (isSizeExtracted(_size) || isThumbTypeExtracted(type));
    }

    //----------------------------------------------------------------------
    //--- Input
    //----------------------------------------------------------------------

    public void setExtractSize(ThumbSize _size) {
        // Maps the largest size to extract onto the cumulative mode, replacing any type-based mode
        // set earlier.
        switch (_size) {
            case SMALL:
                extractMode = EXTRACT_SMALL;
                break;
            case MEDIUM:
                extractMode = EXTRACT_SMALL_AND_MEDIUM;
                break;
            case BIG:
                extractMode = EXTRACT_ALL;
                break;
            default:
                throw new IllegalArgumentException("Invalid size type: " + _size);
        }
    }

    /**
     * Replaces any size-based mode, so from now on only this type code is extracted.
     */
    public void setExtractThumbType(int type) {
        thumbType = type;
        extractMode = ThumbExtractMode.EXTRACT_THUMB_TYPE;
    }

    public ImageContext getDefaultStore() {
        return defaultStore;
    }

    public void setFactory(ThumbFactory factory) {
        this.factory = factory;
    }

    public void setGroupFactory(GroupThumbFactory groupFactory) {
        this.groupFactory = groupFactory;
    }

    //----------------------------------------------------------------------
    //--- Loading
    //----------------------------------------------------------------------

    Bitmap loadThumb(ThumbnailKey thumbInfo, ThumbSize requiredSize) {
        // Returns null when no entry could be created; without a store the created bitmap is
        // returned as is and nothing is persisted.
        Bitmap ret = null;
        BitmapEntry data = createThumbInfo(thumbInfo, requiredSize);
        if (data != null) {
            if (thumbStorage != null) {
                ret = storeAndResize(thumbInfo, requiredSize, data);
            } else {
                if (loadMode == ScanMode.MASSIVE) {
                    Logger.error(TAG, "Inappropriate use, you can not use the massive mode without thumbStorage!");
                }
                ret = data.getBitmap();
            }
        }
        return ret;
    }

    private BitmapEntry createThumbInfo(ThumbnailKey thumbInfo, ThumbSize requiredSize) {
        // MASSIVE mode creates at BIG, because storeAndResize derives the smaller sizes from that
        // source.
        ThumbSize targetSize = loadMode == ScanMode.PASSIVE ? requiredSize : BIG;
        boolean extract = shouldExtract(targetSize, thumbInfo.getType());
        BitmapEntry thumbData = null;

        // A custom factory takes precedence over type dispatch and receives every key, including
        // GROUP ones.
        if (factory != null) {
            thumbData = factory.create(defaultStore, thumbInfo, targetSize, extract);
        } else {
            FileType fileType = FileType.fromCode(thumbInfo.getType());
            // An unknown type code yields null, so loadThumb returns null.
            if (fileType != null) {
                if (fileType != FileType.GROUP) {
                    thumbData = defaultStore.resolve(thumbInfo, targetSize, extract);
                } else if (groupFactory != null) {
                    thumbData = groupFactory.create(defaultStore, thumbInfo, targetSize, extract);
                } else {
                    Logger.warn(TAG, "Neglected thumb type: GROUP, you must specify OnCreateGroupThumbListener!");
                }
            }
        }
        return thumbData;
    }

    private Bitmap storeAndResize(ThumbnailKey thumbInfo, ThumbSize requiredSize, BitmapEntry data) {
        Bitmap ret;
        Bitmap source = data.getBitmap();
        FileSignature sign = data.getInfo();
        int type = thumbInfo.getType();
        // Each derived size is stored, then kept only if it is the requested one and recycled
        // otherwise. Example: requiredSize MEDIUM stores and recycles SMALL, stores and returns
        // MEDIUM, stores BIG from the source, then recycles the source.
        if (loadMode == ScanMode.MASSIVE) {
            ThumbSize size = SMALL;
            // Sizes marked for extraction are fitted to the target and the others scaled, via
            // resizeBitmap.
            Bitmap scaled = resizeBitmap(source, size, shouldExtract(size, type));
            thumbStorage.store(thumbInfo, sign, size, scaled);

            ret = scaled;
            if (requiredSize != size) {
                scaled.recycle();
                ret = null;
            }

            size = MEDIUM;
            scaled = resizeBitmap(source, size, shouldExtract(size, type));
            thumbStorage.store(thumbInfo, sign, size, scaled);

            if (requiredSize == size) {
                ret = scaled;
            } else {
                scaled.recycle();
            }

            size = BIG;
            thumbStorage.store(thumbInfo, sign, size, source);
            if (requiredSize == size) {
                ret = source;
            } else {
                source.recycle();
            }

            // ret is still null only when requiredSize matched none of the three sizes.
            if (ret == null) {
                throw new IllegalArgumentException("Invalid size type: " + requiredSize);
            }
        } else {
            // PASSIVE mode stores the bitmap as created under the requested size.
            thumbStorage.store(thumbInfo, sign, requiredSize, source);
            ret = source;
        }

        return ret;
    }

    private Bitmap resizeBitmap(Bitmap bitmap, ThumbSize size, boolean fit) {
        // Target pixels come from the default provider, the same sizes ImageLoader uses when
        // decoding stored thumbs.
        Size targetSize = defaultStore.getSize(size);
        return fit ? BitmapUtils.fitToSize(bitmap, targetSize, false)
            : BitmapUtils.scaleToSize(bitmap, targetSize, false);
    }
}
