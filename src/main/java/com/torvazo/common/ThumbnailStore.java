/*
 * Keeps thumbnails on disk in a cache directory indexed by ThumbDatabase. Each file id has one
 * record holding a file name per ThumbSize and a FileSignature. decode looks in the media store
 * first and then in this cache. store writes a new uniquely named file, indexes it, and only then
 * deletes the previous file. evict removes every size file plus the record, isStale checks the
 * stored signature through the verifier or an optional interceptor, and findKeys rebuilds keys
 * from all records. The BitmapStore methods are synchronized so index reads and file writes from
 * different threads don't interleave.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.cache.ThumbDatabase;
import com.torvazo.common.task.BitmapStore;
import com.torvazo.common.task.ThumbSize;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ThumbnailStore implements BitmapStore {

    private static final String LOG_TAG = ThumbnailStore.class.getName();

    private final ContentResolver resolver;
    private final ThumbVerifier verifier;
    private final ThumbDatabase cacheIndex;

    private ThumbStoreInterceptor saveHandler;

    public ThumbnailStore(Context context, ThumbDatabase cacheIndex) {
        this.cacheIndex = cacheIndex;
        this.verifier = new ThumbVerifier(context);
        this.resolver = context.getContentResolver();
    }

    @Override
    public synchronized Bitmap decode(ThumbnailKey key, ThumbSize size, Size target) {
        Bitmap output;

        //check on media store if path has thumbnail
        if (MediaStoreUtil.hasThumbnailForPath(resolver, key.getFileId())) {
            if (target != null) {
                // With a target size the bitmap is decoded to fit it; without one, it is decoded
                // at full size.
                output = BitmapUtils.decodeFile(key.getFileId(), target);
            } else {
                output = BitmapFactory.decodeFile(key.getFileId());
            }

            if (output != null) {
                return output;
            }
        }

        //check on app cache database
        String path = cacheIndex.getThumbPath(key.getFileId(), size);
        if (path != null) {
            FileRef f = new FileRef(cacheIndex.getThumbStore(), path);

            // A missing cache file returns null at once, and its index entry is left in place.
            if (!f.exists()) {
                return null;
            }

            if (target != null) {
                output = BitmapUtils.decodeFile(f.getAbsolutePath(), target);
            } else {
                output = BitmapFactory.decodeFile(f.getAbsolutePath());
            }

            if (output != null) {
                return output;
            }
        }

        return null;
    }

    @Override
    public synchronized void store(ThumbnailKey key, FileSignature info, ThumbSize size, Bitmap bitmap) {
        FileRef cacheDir = cacheIndex.getThumbStore();
        cacheDir.mkdirs();

        //old file is deleted once the new one is indexed
        String oldFile = cacheIndex.getThumbPath(key.getFileId(), size);

        //store bitmap on cache
        String uuid = UUID.randomUUID().toString();
        // The name joins the first UUID group with nanoTime, so each write gets a new file and
        // never overwrites the one still in the index.
        String cacheFile = uuid.substring(0, uuid.indexOf('-')) + "-" + System.nanoTime();

        FileRef f = new FileRef(cacheDir, cacheFile);
        OutputStream out = null;
        boolean saved = false;
        try {
            out = f.openOutputStream();
            // Written at quality 100 in the format from the signature; if compress returns false,
            // nothing is indexed and the new file is deleted below.
            if (bitmap.compress(info.getFormat(), 100, out)) {
                ThumbSet ti = new ThumbSet(key.getFileId(), info);
                ti.setBySize(size, cacheFile);
                cacheIndex.saveThumb(ti, size);
                saved = true;
            }
        } catch (FileNotFoundException e) {
            Logger.debug(LOG_TAG, "invalid thumb file: " + f, e);
        } catch (Exception e) {
            Logger.debug(LOG_TAG, "save thumb failed: " + f, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // On failure only the partly written new file is removed; on success the file from the
            // old index entry is removed.
            if (!saved) {
                FileUtils.deleteFileOrDeferOnExit(f, true);
            } else if (oldFile != null) {
                FileUtils.deleteFileOrDeferOnExit(new FileRef(cacheDir, oldFile), true);
            }
        }
    }

    @Override
    public synchronized void evict(ThumbnailKey key) {
        //check cached item for delete and remove it from DB
        ThumbSet ti = cacheIndex.loadThumb(key.getFileId());
        if (ti == null) {
            return;
        }

        FileRef cacheDir = cacheIndex.getThumbStore();
        //remove cached file on disk
        if (ti.getSmall() != null) {
            FileUtils.deleteFileOrDeferOnExit(new FileRef(cacheDir, ti.getSmall()), true);
        }
        if (ti.getMedium() != null) {
            FileUtils.deleteFileOrDeferOnExit(new FileRef(cacheDir, ti.getMedium()), true);
        }
        if (ti.getBig() != null) {
            FileUtils.deleteFileOrDeferOnExit(new FileRef(cacheDir, ti.getBig()), true);
        }

        //remove cached item from DB
        cacheIndex.deleteThumb(key.getFileId());
    }

    @Override
    public synchronized boolean isStale(ThumbnailKey key, boolean checkSignature, CancelToken token) {
        // Keys with no stored record are never reported stale.
        boolean output = false;
        FileSignature current = findThumbnailInfo(key.getFileId());

        if (current != null) {
            // When checkSignature is false, the signature on the loaded copy is cleared before the
            // check.
            if (!checkSignature) {
                //erase stored signature
                current.setSignature(null);
            }

            // An interceptor, when set, replaces the verifier check entirely.
            if (saveHandler != null) {
                output = saveHandler.isStale(key.getFileId(), current, token);
            } else {
                //check if store signature is still valid
                output = isInfoStale(key.getFileId(), current, token);
            }
        }

        return output;
    }

    @Override
    public synchronized ThumbnailKey[] findKeys(CancelToken token) {
        List<ThumbnailKey> output = new ArrayList<ThumbnailKey>();

        List<ThumbSet> images = cacheIndex.listThumbs(token);
        for (ThumbSet item : images) {
            //handle cancellation
            if (token != null && token.isCancelled()) {
                break;
            }

            // The record's name becomes the key's file id, and type, format and extra come from
            // the stored signature.
            ThumbnailKey key = new ThumbnailKey(item.getInfo().getType(), item.getInfo().getFormat(), item.getName(),
                    item.getInfo().getExtra());

            output.add(key);
        }

        return output.toArray(new ThumbnailKey[output.size()]);
    }

    public FileSignature findThumbnailInfo(String fileId) {
        ThumbSet si = cacheIndex.loadThumb(fileId);
        return si != null ? si.getInfo() : null;
    }

    /**
     * Returns the verifier's result directly; unlike the interface methods, it is not
     * synchronized.
     */
    public boolean isInfoStale(String fileId, FileSignature info, CancelToken token) {
        return verifier.verify(new ThumbSet(fileId, info), token);
    }

    public ThumbVerifier getVerifier() {
        return verifier;
    }

    /**
     * Set a custom handler to listen for store operations
     *
     * @param h a custom {@link ThumbStoreInterceptor}
     */
    public void setSaveHandler(ThumbStoreInterceptor h) {
        // Passing null brings back the verifier check in isStale.
        saveHandler = h;
    }

    public interface ThumbStoreInterceptor {

        boolean isStale(String fileId, FileSignature info, CancelToken token);

    }

}
