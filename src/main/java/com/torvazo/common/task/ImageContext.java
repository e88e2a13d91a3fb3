/*
 * Supplies an Android Context, the pixel Size for a ThumbSize, and resolves a ThumbnailKey at a
 * size, with an auth flag, to a BitmapEntry.
 */
package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;

public interface ImageContext {
    Context getContext();
    Size getSize(ThumbSize size);
    BitmapEntry resolve(ThumbnailKey key, ThumbSize size, boolean auth);
}
