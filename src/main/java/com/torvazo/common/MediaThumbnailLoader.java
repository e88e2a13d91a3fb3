package com.torvazo.common;

import android.content.ContentResolver;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.DownloadTask;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.ResultPair;
import com.torvazo.common.beans.StatusMessage;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.ImageContext;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.ThumbSize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Group thumbnail of a media-store bucket, made of the thumbs of its newest items. A bucket key
 * carries a StatusMessage (media type, bucket name) as extra and "TYPE:bucket" as id, as
 * ProviderItem builds it. Documents have no thumbs, so their buckets show the layers only.
 */
public class MediaThumbnailLoader extends ThumbnailBuilder {

    private static final String TAG = MediaThumbnailLoader.class.getName();

    /**
     * How many of the newest items make up a group thumb.
     */
    private static final int THUMB_COUNT = 3;

    /**
     * One pair per item thumb, keyed by the item's path; null when no item gave a thumb.
     */
    @Override
    protected ResultPair[] createThumbs(ImageContext context, Object extra, ThumbSize thumbSize, boolean fast) {
        StatusMessage bucket = (StatusMessage) extra;
        FileType fileType = FileType.fromFileType(bucket.getMediaType());
        if (fileType == null) {
            return null;
        }
        DownloadTask[] items = MediaStoreUtil.listItemsLimited(context.getContext().getContentResolver(),
                bucket.getMediaType(), bucket.getBucketName(), THUMB_COUNT, null);
        if (items == null) {
            return null;
        }
        List<ResultPair> pairs = new ArrayList<ResultPair>();
        for (DownloadTask item : items) {
            String path = item.getSource().getAbsolutePath();
            ThumbnailKey key = new ThumbnailKey(fileType.code, ThumbnailKey.formatForFile(item.getSource()), path);
            BitmapEntry thumb = context.resolve(key, thumbSize, fast);
            if (thumb != null) {
                pairs.add(new ResultPair(path, thumb));
            }
        }
        return pairs.isEmpty() ? null : pairs.toArray(new ResultPair[pairs.size()]);
    }

    /**
     * True when the bucket's newest items are not all among the members of the stored group
     * thumb (the signature's extra, member path to signature), so the thumb is stale and must be
     * made again. Changed or deleted members are the signature check's part.
     */
    public static boolean hasThumbnails(ContentResolver resolver, ThumbnailKey key, FileSignature signature,
                                        CancelToken cancelToken) {
        String id = key.getFileId();
        int separator = id.indexOf(':');
        MediaType mediaType = MediaType.valueOf(id.substring(0, separator));
        if (FileType.fromFileType(mediaType) == null) {
            return false;
        }
        DownloadTask[] items = MediaStoreUtil.listItemsLimited(resolver, mediaType, id.substring(separator + 1),
                THUMB_COUNT, cancelToken);
        if (items == null || StorageUtils.isNullOrEmpty(signature.getExtra())) {
            return false;
        }
        try {
            JSONObject members = new JSONObject(signature.getExtra());
            for (DownloadTask item : items) {
                if (!members.has(item.getSource().getAbsolutePath())) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "parse thumb info extra json error", e);
        }
        return false;
    }
}
