package com.torvazo.common.task;

import android.graphics.Bitmap;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;

/**
 * Bitmaps are stored and looked up by ThumbnailKey and ThumbSize. isStale and findKeys take a
 * CancelToken so long scans can be stopped.
 */
public interface BitmapStore {
    Bitmap decode(ThumbnailKey key, ThumbSize size, Size maxSize);
    void store(ThumbnailKey key, FileSignature info, ThumbSize size, Bitmap bitmap);
    boolean isStale(ThumbnailKey key, boolean authChecked, CancelToken cancel);
    void evict(ThumbnailKey key);
    ThumbnailKey[] findKeys(CancelToken cancelToken);
}
