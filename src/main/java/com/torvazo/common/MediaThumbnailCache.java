/*
 * Thumbnail store that decodes, saves, evicts and checks thumbnails through the Android media
 * store, and hands keys of type GROUP to an optional delegate store instead. Each public method
 * first maps the key's type code to a FileType and then picks one of those two routes, so the
 * media store and the delegate never both serve one key in a single call. Every public method is
 * synchronized on this instance, so calls made through it run one at a time. Listing keys merges
 * media-store entries for images, videos and audio with whatever keys the delegate reports.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.DownloadTask;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.ScanEntry;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.BitmapStore;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.ThumbSize;
import com.torvazo.common.task.ThumbnailKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail cache capable of decoding video, audio and image
 *
 */
public class MediaThumbnailCache implements BitmapStore {

    private static final String TAG = MediaThumbnailCache.class.getName();

    /**
     * Taken from the context once in the constructor and reused by every media-store query.
     */
    private final ContentResolver contentResolver;
    private final Context context;
    /**
     * May be null; every routing check tests for that, so with no delegate even GROUP keys go to
     * the media store.
     */
    private final BitmapStore delegate;

    /**
     * @param context
     * @param delegate
     *            to use to decode not media file
     */
    public MediaThumbnailCache(Context context, BitmapStore delegate) {
        this.context = context;
        this.delegate = delegate;
        this.contentResolver = context.getContentResolver();
    }

    @Override
    public synchronized Bitmap decode(ThumbnailKey key, ThumbSize size, Size requiredSize) {

        // The key's file id is used as a file path here, so a path with a known thumbnail is
        // decoded straight from the file before any stored thumbnail is tried.
        if (MediaStoreUtil.hasThumbnailForPath(contentResolver, key.getFileId())) {
            Bitmap bitmap;

            if (null != requiredSize) {
                bitmap = BitmapUtils.decodeFile(key.getFileId(), requiredSize);
            } else {
                bitmap = BitmapFactory.decodeFile(key.getFileId());
            }

            // A failed decode falls through to the routed lookup below rather than returning null.
            if (null != bitmap) {
                return BitmapUtils.fitToSize(bitmap, requiredSize, true);
            }

        }

        final FileType type = FileType.fromCode(key.getType());
        final Bitmap bitmap;

        // Routing rule shared by decode, store, evict and isStale. Only GROUP keys go to the
        // delegate, and only when there is one; everything else uses the media store.
        if (null == delegate || type != FileType.GROUP) {
            final MediaType mt = MediaType.fromItemType(type);
            final ThumbnailKind tk = ThumbnailKind.ofSize(size);

            bitmap = MediaStoreUtil.getThumbnailByPath(contentResolver, mt, key.getFileId(), tk, requiredSize);

            if (null != bitmap) {
                return BitmapUtils.fitToSize(bitmap, requiredSize, true);
            }
        } else {
            // The delegate's bitmap is returned as it is, without the fitToSize step applied on
            // the media-store route.
            bitmap = this.delegate.decode(key, size, requiredSize);
        }

        // Reached with null when the media-store lookup found nothing, or with whatever the
        // delegate returned.
        return bitmap;
    }

    @Override
    public synchronized void store(ThumbnailKey key, FileSignature fs, ThumbSize size, Bitmap bitmap) {
        final FileType type = FileType.fromCode(key.getType());

        if (null == delegate || type != FileType.GROUP) {
            final MediaType mt = MediaType.fromItemType(type);
            final ThumbnailKind tk = ThumbnailKind.ofSize(size);

            // Existing thumbnails for this path and kind are deleted before the new one is saved.
            MediaStoreUtil.deleteThumbnailsByPath(contentResolver, mt, key.getFileId(), tk);

            // fs is read only on this route, so it must be non-null for any key that is not routed
            // to the delegate.
            long id = MediaStoreUtil.saveThumbnailByPath(contentResolver, mt, key.getFileId(), bitmap, tk, fs.getFormat());

            // A result of -1 is only logged; the caller gets no error and nothing else is done.
            if (id == -1) {
                Logger.debug(TAG, "Unsupported thumb type: " + key);
            }
        } else {
            this.delegate.store(key, fs, size, bitmap);
        }

    }

    @Override
    public synchronized void evict(ThumbnailKey key) {
        final FileType type = FileType.fromCode(key.getType());

        if (null == delegate || type != FileType.GROUP) {
            final MediaType mt = MediaType.fromItemType(type);

            // Passes no kind, unlike store, since evict has no size to derive one from.
            MediaStoreUtil.deleteThumbnailsByPath(contentResolver, mt, key.getFileId(), null);
        } else {
            this.delegate.evict(key);
        }
    }

    @Override
    public synchronized boolean isStale(ThumbnailKey key, boolean accurate, CancelToken cancelToken) {
        final FileType type = FileType.fromCode(key.getType());
        boolean stale;

        if (null == delegate || type != FileType.GROUP) {
            final MediaType mt = MediaType.fromItemType(type);

            // Audio is never stale here.
            if (mt == MediaType.AUDIO) {
                stale = false;// no audio thumbnail
            } else {
                DownloadTask ti = MediaStoreUtil.getItemByPath(contentResolver, mt, key.getFileId());

                // A path the media store has no record of counts as not stale.
                if (null == ti) {
                    stale = false;
                } else {
                    FileRef sf = new FileRef(key.getFileId());

                    if (!sf.exists()) {
                        stale = true;
                    } else {
                        // check the file props; the media store keeps whole seconds, so the
                        // file time is compared at that precision
                        stale = sf.length() != ti.getSize() || sf.lastModified() / 1000L != ti.getLastModified() / 1000L;
                    }
                }
            }
        } else {
            stale = queryDelegate(key, accurate, cancelToken);
        }

        return stale;
    }

    /**
     * A ThumbnailStore without info for the path returns false without asking the delegate's
     * isStale.
     */
    private boolean queryDelegate(ThumbnailKey key, boolean accurate, CancelToken cancelToken) {
        // Only a delegate that is also a ThumbnailStore gets the extra signature and media-store
        // check; any other delegate goes straight to its own isStale.
        if (this.delegate instanceof ThumbnailStore) {
            final ThumbnailStore thumbnailStore = (ThumbnailStore) this.delegate;
            FileSignature fileSignature = thumbnailStore.findThumbnailInfo(key.getFileId());

            if (null == fileSignature) {
                return false;
            } else {
                // When the media store reports thumbnails for this key and signature, the answer
                // is true without asking the delegate.
                if (MediaThumbnailLoader.hasThumbnails(contentResolver, key, fileSignature, cancelToken)) {
                    return true;
                }
            }

        }

        return this.delegate.isStale(key, accurate, cancelToken);
    }

    @Override
    public synchronized ThumbnailKey[] findKeys(CancelToken cancelToken) {
        List<ThumbnailKey> l = new ArrayList<ThumbnailKey>();

        // Order of the result is images, videos, audio, then the delegate's keys; duplicates are
        // not removed.
        addMediaItems(l, MediaType.IMAGE, cancelToken);
        addMediaItems(l, MediaType.VIDEO, cancelToken);
        addMediaItems(l, MediaType.AUDIO, cancelToken);

        if (null != this.delegate) {
            ThumbnailKey[] lt = this.delegate.findKeys(cancelToken);
            if (null != lt) {
                l.addAll(ArrayUtils.toList(lt));
            }
        }

        return l.toArray(new ThumbnailKey[l.size()]);
    }

    private void addMediaItems(List<ThumbnailKey> l, MediaType type, CancelToken cancelToken) {
        // A null result skips this type and leaves the list unchanged.
        ScanEntry[] li = MediaStoreUtil.listThumbnails(context, type, null, cancelToken);

        if (null != li) {
            for (ScanEntry e : li) {
                // Cancelling stops only this type's loop; findKeys still goes on to the remaining
                // types and the delegate, so the result can be partial.
                if (null != cancelToken && cancelToken.isCancelled()) return;

                // For audio the entry id is an album id, so the key takes a track of that album.
                final DownloadTask item = type == MediaType.AUDIO ? getAlbumTrack(e.getId())
                        : MediaStoreUtil.getItemById(contentResolver, type, e.getId());
                // A thumbnail row whose media item is gone has no source to key, so it is skipped.
                if (null == item) continue;
                // A type with no FileType mapping gets code 0; the key's file id is the absolute
                // path of the item's source file.
                ThumbnailKey ke = new ThumbnailKey(FileType.fromFileType(type) != null ? FileType.fromFileType(type).code : 0, ThumbnailKey.formatForFile(item.getSource()), item.getSource().getAbsolutePath());

                l.add(ke);
            }
        }
    }

    /**
     * One track of the album, or null when the album has none.
     */
    private DownloadTask getAlbumTrack(long albumId) {
        Cursor cursor = MediaStoreUtil.queryByType(contentResolver, MediaType.AUDIO,
                new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[] { String.valueOf(albumId) }, null);
        if (null == cursor) return null;
        try {
            // Only the first matching row is used; the cursor is closed in finally even if the
            // lookup throws.
            return cursor.moveToFirst() ? MediaStoreUtil.getItemByPath(contentResolver, MediaType.AUDIO, cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

}
