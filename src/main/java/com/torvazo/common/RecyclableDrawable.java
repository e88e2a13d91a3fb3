package com.torvazo.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that recycles its own bitmap once it has left the memory cache and is not
 * shown by any view, instead of handing the bitmap to the reuse pool.
 */
public class RecyclableDrawable extends BitmapDrawable {

    public RecyclableDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Called by BitmapMemoryCache on put (true) and on removal (false). A drawable that is still
     * attached to a view (it has a callback) keeps its bitmap.
     */
    public void setInCache(boolean inCache) {
        Bitmap bitmap = getBitmap();
        if (!inCache && getCallback() == null && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
