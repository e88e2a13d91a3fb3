/*
 * Wraps Android's MediaStore provider for the external volume: it looks up, inserts, updates and
 * deletes media rows by id or by file path, lists buckets and items, reads and writes thumbnails,
 * and starts media scans. The low-level wrappers query, update, insert, delete and the stream
 * openers catch runtime failures, log them and return null or -1, so the higher methods treat a
 * failed call like an empty result. Most public methods pick a content URI and column set from a
 * MediaType, bind one "column=?" selection, then read the first row or loop over the cursor,
 * closing it in a finally block. Ids use -1 for "none". For audio, the id the thumbnail methods
 * use is the album id, which keys ALBUM_ART_URI. The listing methods check an optional CancelToken
 * before each row and return what they have gathered when it fires.
 */
package com.torvazo.common;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.DownloadTask;
import com.torvazo.common.beans.MediaBucket;
import com.torvazo.common.beans.ScanEntry;
import com.torvazo.common.beans.Size;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.ThumbnailKind;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class MediaStoreUtil
{
    /**
     * Log tag passed to every Logger.error call in this class; it holds the fully qualified class
     * name.
     */
    private static final String TAG =
        MediaStoreUtil.class.getName();

    /**
     * Base URI for album art. Appending an album id with ContentUris.withAppendedId addresses one
     * album's art, which listThumbnails resolves to a file, getThumbnail reads and
     * deleteThumbnails removes; saveThumbnail inserts rows into the base URI itself.
     */
    public static final Uri ALBUM_ART_URI =
        Uri.parse("content://media/external/audio/albumart");

    /**
     * Clears nothing itself: it only passes the media provider's package name to
     * StorageUtils.showAppDetails.
     */
    public static void clearMediaProviderData(final Context ctx)
    {
        StorageUtils.showAppDetails(ctx, "com.android.providers.media");
    }

    /**
     * Returns the provider's cursor, or null when the call throws a RuntimeException, which is
     * logged. The resolver can also return null on its own, so callers must null-check and must
     * close any cursor they get.
     */
    public static Cursor query(
            ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        try {
            return resolver.query(uri, projection,
                    selection, selectionArgs, sortOrder);
        } catch (final RuntimeException e) {
            Logger.error(TAG, "query failed", e);
            return null;
        }
    }

    /**
     * Returns the number of rows changed, or -1 after a logged runtime failure, so callers that
     * test "<= 0" treat a failure the same as no match.
     */
    public static int update(
            ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs)
    {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (final RuntimeException e) {
            Logger.error(TAG, "update failed", e);
            return -1;
        }
    }

    /**
     * Returns the URI of the new row, or null after a logged failure; callers parse the new row id
     * from that URI's last path segment.
     */
    public static Uri insert(
            ContentResolver resolver, Uri uri, ContentValues values)
    {
        try {
            return resolver.insert(uri, values);
        } catch (final RuntimeException e) {
            Logger.error(TAG, "insert failed", e);
            return null;
        }
    }

    /**
     * Returns the number of rows removed, or -1 after a logged runtime failure; callers that test
     * "> 0" read both no match and failure as false.
     */
    public static int delete(
            ContentResolver resolver, Uri uri,
            String where, String[] selectionArgs)
    {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (final RuntimeException e) {
            Logger.error(TAG, "delete failed", e);
            return -1;
        }
    }

    /**
     * A missing target (FileNotFoundException) gives null without a log entry, while other runtime
     * failures are logged first; the caller must handle null and owns the stream it gets.
     */
    public static InputStream openInputStream(
            ContentResolver resolver, Uri uri)
    {
        try {
            return resolver.openInputStream(uri);
        } catch (final FileNotFoundException e) {
            return null;
        } catch (final RuntimeException e) {
            Logger.error(TAG, "openInputStream failed", e);
            return null;
        }
    }

    /**
     * Same contract as openInputStream but for writing; saveThumbnail uses it to write bitmap
     * bytes into a freshly inserted row.
     */
    public static OutputStream openOutputStream(
            ContentResolver resolver, Uri uri)
    {
        try {
            return resolver.openOutputStream(uri);
        } catch (final FileNotFoundException e) {
            return null;
        } catch (final RuntimeException e) {
            Logger.error(TAG, "openOutputStream failed", e);
            return null;
        }
    }

    /**
     * Finds the _id of the row whose DATA column equals path exactly, in the table for type;
     * documents search the generic files table. Null type or path, no match, or a failed query all
     * give -1, but a type outside the four handled ones throws IllegalArgumentException.
     */
    public static long getIdByPath(
            final ContentResolver resolver,
            final MediaType type, final String path)
    {
        long itemId = -1L;
        if ((type == null) || (path == null)) {
            return itemId;
        }
        Uri uri;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        // _ID and DATA are the shared "_id" and "_data" columns, present in all four tables, so
        // one projection and selection work for every URI chosen above.
        final String[] projection =
            { MediaStore.Images.Media._ID };
        final String selection =
            MediaStore.Images.Media.DATA + "=?";
        Cursor cursor = query(resolver,
                uri, projection, selection, new String[] { path }, null);
        if (cursor != null) {
            try {
                // If several rows share the path, only the first row's id is returned.
                if (cursor.moveToFirst()) {
                    itemId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return itemId;
    }

    /**
     * Reads ALBUM_ID, not _id, from the audio row whose DATA equals path; -1 when path is null, no
     * row matches or the query fails.
     */
    public static long getAudioAlbumIdByPath(
            final ContentResolver resolver, final String path)
    {
        long albumId = -1L;
        if (path == null) {
            return albumId;
        }
        final String[] projection =
            { MediaStore.Audio.Media.ALBUM_ID };
        final String selection =
            MediaStore.Audio.Media.DATA + "=?";
        final Cursor cursor = query(resolver,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, new String[] { path }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    albumId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return albumId;
    }

    /**
     * Writes albumId into ALBUM_ID for every audio row whose DATA equals path. It returns true
     * only when at least one row changed; a null path or an album id of -1 is refused at once.
     * moveMedia uses it to carry the album over to the re-inserted row.
     */
    public static boolean setAudioAlbumId(
            final ContentResolver resolver,
            final String path, final long albumId)
    {
        boolean success = true;
        if ((path == null) || (albumId == -1L)) {
            return false;
        }
        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        final String where = MediaStore.Audio.Media.DATA + "=?";
        if (update(resolver, uri, values, where, new String[] { path }) <= 0) {
            success = false;
        }
        return success;
    }

    /**
     * Gives the key that the thumbnail methods expect: the row _id for images, videos and
     * documents, but the album id for audio, since audio thumbnails are album art addressed by
     * album. A null type gives -1.
     */
    public static long getMediaId(
            final ContentResolver resolver,
            final MediaType type, final String path)
    {
        // Album id for Audio
        long id;
        if (type == null) {
            id = -1L;
        } else if ((type == MediaType.IMAGE) ||
                (type == MediaType.VIDEO) || (type == MediaType.DOC)) {
            id = getIdByPath(resolver, type, path);
        } else if (type == MediaType.AUDIO) {
            id = getAudioAlbumIdByPath(resolver, path);
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        return id;
    }

    /**
     * Used by notifyMediaMounted to skip starting a scan while the external volume is already
     * being scanned.
     */
    public static boolean isExternalVolumeScanning(
            final ContentResolver resolver)
    {
        final String[] projection =
            { "volume" };
        final Cursor cursor = query(resolver,
                MediaStore.getMediaScannerUri(),
                projection, null, null, null);
        if (cursor != null) {
            try {
                // The scanner's uri answers with the volume it is scanning. Only a cursor with
                // exactly one row whose first column is "external" counts. An empty cursor,
                // several rows, or a failed query all give false.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    return "external".equals(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static void notifyMediaMounted(
            final Context ctx, final FileRef dir)
    {
        // When dir is not a directory, nothing is scanned or broadcast.
        if (!dir.isDirectory()) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (MediaMounter.isMounting()) {
                    return;
                }
                if (isExternalVolumeScanning(ctx.getContentResolver())) {
                    return;
                }
                new MediaMounter(ctx, dir).start();
            } else {
                final Intent intent =
                    new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + dir.getAbsolutePath()));
                ctx.sendBroadcast(intent);
            }
        } catch (final RuntimeException e) {
            Logger.error(TAG, "setMediaMounted failed", e);
        }
    }

    /**
     * Hands the paths to MediaScannerConnection.scanFile with null MIME types, so the scanner
     * derives each type itself. The listener is empty and the call returns before scanning ends,
     * so nothing here can wait for the new rows. Null or empty input does nothing, and runtime
     * failures are logged.
     */
    public static void scanFiles(
            final Context ctx, final String...  paths)
    {
        if ((paths == null) || (paths.length == 0)) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(ctx, paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(
                            String path, Uri uri)
                    {
                        // Nothing
                    }
                });
        } catch (final RuntimeException e) {
            Logger.error(TAG, "scanFile failed", e);
        }
    }

    /**
     * Turns the files into absolute paths with FileUtils.getAbsolutePaths and scans them together;
     * null or empty input does nothing.
     */
    public static void scanFileEntries(
            final Context ctx, final FileRef...  files)
    {
        if ((files == null) || (files.length == 0)) {
            return;
        }
        scanFiles(ctx,
                FileUtils.getAbsolutePaths(files));
    }

    /**
     * Brings the media store in line after a file moved from src to dest. When dest is a file, the
     * src row is removed, a bare row is inserted for dest, the audio album id is restored and dest
     * is scanned. Otherwise every entry returned by dest.listFiles() is scanned. A null type is
     * derived from dest.
     */
    public static void moveMedia(
            final Context ctx, final FileRef src,
            final FileRef dest, MediaType type)
    {
        // dest may be a file or a dir.
        if (dest.isFile()) {
            if (type == null) {
                type = MediaType.fromFileInfo(dest);
            }
            // The album id must be read before removeFile deletes the src row, or it would be
            // gone. It stays -1 for non-audio files or when src had no row, and then the restore
            // below is skipped.
            long audioAlbumId = -1L;
            if (type == MediaType.AUDIO) {
                audioAlbumId =
                    getAudioAlbumIdByPath(ctx.getContentResolver(),
                            src.getAbsolutePath());
            }
            removeFile(ctx.getContentResolver(), src);
            // The new row holds only the path; the scan at the end of this branch lets the scanner
            // fill in the rest.
            addMediaFile(ctx.getContentResolver(),
                    type, dest.getAbsolutePath());
            if (audioAlbumId != -1L) {
                setAudioAlbumId(ctx.getContentResolver(),
                        dest.getAbsolutePath(), audioAlbumId);
            }
            scanFiles(ctx, dest.getAbsolutePath());
        } else {
            scanFileEntries(ctx, dest.listFiles());
        }
    }

    /**
     * Runs query against the table for type with the caller's arguments unchanged. A null type
     * gives a null cursor, an unknown type throws, and the caller closes any cursor returned.
     */
    public static Cursor queryByType(
            ContentResolver resolver, MediaType type, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        if (type != null) {
            Uri uri;
            if (type == MediaType.IMAGE) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.VIDEO) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.AUDIO) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (type == MediaType.DOC) {
                uri = MediaStore.Files.getContentUri("external");
            } else {
                throw new IllegalArgumentException("Unk. media type: " + type);
            }
            cursor = query(resolver,
                    uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    /**
     * Returns one MediaBucket per distinct value of the group column: bucket display name for
     * images and videos, album name for audio, and MIME type for documents. Each bucket carries an
     * id and DATA path taken from one of its rows, plus its row count. Null type or an
     * already-cancelled token gives null; cancelling mid-read returns the buckets built so far.
     */
    public static MediaBucket[] listBuckets(
            final ContentResolver resolver,
            final MediaType type, final CancelToken cancelToken)
    {
        if ((type == null) ||
                ((cancelToken != null) && (cancelToken.isCancelled()))) {
            return null;
        }
        Uri uri;
        String[] projection;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                "count(*) AS count"
            };
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    "count(*) AS count"
            };
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DATA,
                    "count(*) AS count"
            };
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
            projection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATA,
                    "count(*) AS count"
            };
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        // Relies on the provider wrapping the selection in parentheses: ") group by (" closes that
        // group and adds a GROUP BY, and the provider's own closing parenthesis ends it. For
        // images this reads WHERE (bucket_display_name is not null ) group by
        // (bucket_display_name), so count(*) counts each bucket. For documents the
        // FileUtils.buildNotMediaFilter text is placed before the group clause.
        String where = projection[1] + " is not null " +
            ((type == MediaType.DOC) ?
                ("" + FileUtils.buildNotMediaFilter(projection[1])) : "") +
            ") group by (" + projection[1];
        Cursor cursor = query(resolver, uri, projection, where, null, null);
        ArrayList<MediaBucket> buckets =
            new ArrayList<MediaBucket>();
        if (cursor != null) {
            try {
                while ((cursor.moveToNext()) &&
                        ((cancelToken == null) ||
                                (!cancelToken.isCancelled()))) {
                    // In a grouped row, _ID and DATA are bare columns that SQLite fills from a
                    // single row of the group, and no sort is requested, so this "first" item is
                    // whichever row SQLite picked.
                    long firstItemId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[0]));
                    String name = cursor.getString(
                            cursor.getColumnIndexOrThrow(projection[1]));
                    String firstFile = cursor.getString(
                            cursor.getColumnIndexOrThrow(projection[2]));
                    int count = cursor.getInt(
                            cursor.getColumnIndexOrThrow("count"));
                    // A path that FileRef rejects is logged and the bucket is still added with a
                    // null first file, whereas listItemsLimited drops such rows.
                    FileRef firstRef = null;
                    try {
                        firstRef = new FileRef(firstFile);
                    } catch (final RuntimeException e) {
                        Logger.error(TAG, "invalid first" +
                                " file: " + firstFile);
                    }
                    buckets.add(new MediaBucket(
                            firstItemId, name, count, firstRef));
                }
            } finally {
                cursor.close();
            }
        }
        return buckets.toArray(new MediaBucket[buckets.size()]);
    }

    /**
     * Lists the rows whose group column equals bucket exactly, as DownloadTasks carrying id, file,
     * size, modification time in milliseconds, and either duration (video, audio) or orientation
     * (image), -1 otherwise. With limit > 0 only the newest limit rows come back. Null type, null
     * bucket or an already-cancelled token gives null.
     */
    public static DownloadTask[] listItemsLimited(
            final ContentResolver resolver,
            final MediaType type, final String bucket,
            final int limit, final CancelToken cancelToken)
    {
        if ((type == null) || (bucket == null) ||
                ((cancelToken != null) && (cancelToken.isCancelled()))) {
            return null;
        }
        // field1 is the column compared with bucket and field2 fills the fifth projection slot;
        // durationCol is set only when that slot holds a duration, which tells the read loop how
        // to interpret it.
        Uri uri;
        String field1;
        String field2;
        String durationCol;
        String[] projection;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            field1 = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            field2 = MediaStore.Images.Media.ORIENTATION;
            durationCol = null;
            projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    field2
            };
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            field1 = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
            field2 = MediaStore.Video.Media.DURATION;
            durationCol = field2;
            projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    field2
            };
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            field1 = MediaStore.Audio.Media.ALBUM;
            field2 = MediaStore.Audio.Media.DURATION;
            durationCol = field2;
            projection = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    field2
            };
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
            field1 = MediaStore.Files.FileColumns.MIME_TYPE;
            field2 = null;
            durationCol = null;
            projection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    field2
            };
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        final String where = field1 + "=?";
        // The provider places sortOrder after ORDER BY, so the limit travels with it: a limit of
        // 20 gives "ORDER BY date_modified DESC limit 20", the 20 newest rows. A limit of 0 or
        // less leaves the order unspecified and returns all rows, which is how listItems asks for
        // everything.
        final String sortOrder = (limit <= 0) ?
                null : ("date_modified DESC limit " + limit);
        final Cursor cursor = query(resolver,
                uri, projection, where, new String[] { bucket }, sortOrder);
        final ArrayList<DownloadTask> downloadTasks =
            new ArrayList<DownloadTask>();
        if (cursor != null) {
            try {
                while ((cursor.moveToNext()) &&
                        ((cancelToken == null) ||
                                (!cancelToken.isCancelled()))) {
                    long itemId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[0]));
                    String dataPath = cursor.getString(
                            cursor.getColumnIndexOrThrow(projection[1]));
                    long fileSize = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[2]));
                    long lastModified = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[3]));
                    // A row whose path FileRef rejects is logged and skipped, so the result can be
                    // shorter than the cursor.
                    FileRef fileRef;
                    try {
                        fileRef = new FileRef(dataPath);
                    } catch (final RuntimeException e) {
                        Logger.error(TAG, "invalid file: " + dataPath);
                        continue;
                    }
                    long duration = -1L;
                    int orientation = -1;
                    // For documents the fifth slot is null, so both values stay -1. Otherwise
                    // durationCol decides: a video or audio row reads a duration, an image row
                    // reads its orientation.
                    if (projection[4] != null) {
                        if (durationCol != null) {
                            duration = cursor.getLong(cursor.getColumnIndexOrThrow(projection[4]));
                        } else {
                            orientation = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4]));
                        }
                    }
                    // DATE_MODIFIED is stored in seconds; multiplying by 1000 gives milliseconds,
                    // so 1500 becomes 1500000.
                    downloadTasks.add(new DownloadTask(itemId, fileRef, fileSize,
                            (lastModified * 1000L), duration, orientation));
                }
            } finally {
                cursor.close();
            }
        }
        return downloadTasks.toArray(new DownloadTask[downloadTasks.size()]);
    }

    /**
     * A limit of -1 turns off both the ordering and the row cap in listItemsLimited.
     */
    public static DownloadTask[] listItems(
            final ContentResolver resolver,
            final MediaType type, final String bucket,
            final CancelToken cancelToken)
    {
        return listItemsLimited(resolver, type, bucket, -1, cancelToken);
    }

    /**
     * True when the table for type has a row with this _id; -1 as the id gives false.
     */
    public static boolean hasMediaId(
            final ContentResolver resolver,
            final MediaType type, final long itemId)
    {
        return itemExists(resolver, type, itemId, null);
    }

    /**
     * True when the table for type has a row whose DATA equals itemPath exactly; a null path gives
     * false.
     */
    public static boolean hasMediaPath(
            final ContentResolver resolver,
            final MediaType type, final String itemPath)
    {
        return itemExists(resolver, type, -1L, itemPath);
    }

    /**
     * Looks the row up by _id; null when there is no row, the query fails or the stored path is
     * rejected.
     */
    public static DownloadTask getItemById(
            final ContentResolver resolver,
            final MediaType type, final long itemId)
    {
        return queryItem(resolver, type, itemId, null);
    }

    /**
     * Looks the row up by exact DATA path, with the same null cases as getItemById.
     */
    public static DownloadTask getItemByPath(
            final ContentResolver resolver,
            final MediaType type, final String itemPath)
    {
        return queryItem(resolver, type, -1L, itemPath);
    }

    /**
     * The type is taken from MediaType.fromFileName on the path; if that gives null, queryItem
     * returns null.
     */
    public static DownloadTask getItemByPathAuto(
            final ContentResolver resolver, final String itemPath)
    {
        return getItemByPath(resolver, MediaType.fromFileName(itemPath), itemPath);
    }

    /**
     * Width and height as recorded by the store; null below Jelly Bean, for types other than image
     * and video, or when no row matches.
     */
    public static Size getImageSizeByPath(
            final ContentResolver resolver,
            final MediaType type, final String itemPath)
    {
        return queryImageSize(resolver, type, -1L, itemPath);
    }

    public static Size getImageSizeByPathAuto(
            final ContentResolver resolver, final String itemPath)
    {
        return getImageSizeByPath(
                resolver, MediaType.fromFileName(itemPath), itemPath);
    }

    /**
     * Runs the same grouped query as listBuckets, limited to one group value, to get that bucket's
     * count and one sample item. Null input, no match or a failed query gives null. The returned
     * name is the bucket argument, not a column read from the cursor.
     */
    public static MediaBucket getBucketByPath(
            final ContentResolver resolver,
            final MediaType type, final String bucket)
    {
        if ((type == null) || (bucket == null)) {
            return null;
        }
        Uri uri;
        String[] projection;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                "count(*) AS count"
            };
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    "count(*) AS count"
            };
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DATA,
                    "count(*) AS count"
            };
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
            projection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATA,
                    "count(*) AS count"
            };
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        // For audio this becomes WHERE (album=? ) group by (album) with bucket bound to the
        // placeholder, so at most one grouped row can come back.
        String where = projection[1] + "=? " +
            ((type == MediaType.DOC) ?
                ("" + FileUtils.buildNotMediaFilter(projection[1])) : "") +
            ") group by (" + projection[1];
        Cursor cursor = query(resolver,
                uri, projection, where, new String[] { bucket }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    long firstItemId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[0]));
                    String firstFile = cursor.getString(
                            cursor.getColumnIndexOrThrow(projection[2]));
                    int count = cursor.getInt(
                            cursor.getColumnIndexOrThrow("count"));
                    FileRef firstRef = null;
                    try {
                        firstRef = new FileRef(firstFile);
                    } catch (final RuntimeException e) {
                        Logger.error(TAG, "invalid first" +
                                " file: " + firstFile);
                    }
                    return new MediaBucket(
                            firstItemId, bucket, count, firstRef);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Inserts a row that holds only the DATA path into the table for type, and returns the new id
     * parsed from the returned URI; a URI ending in /42 gives 42. Null input, a failed insert or a
     * non-numeric last segment gives -1, while an unknown type throws.
     */
    public static long addMediaFile(
            final ContentResolver resolver,
            final MediaType type, final String filePath)
    {
        long itemId;
        if ((type == null) || (filePath == null)) {
            return -1L;
        }
        Uri uri;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filePath);
        final Uri appendedUri = insert(resolver, uri, values);
        itemId = -1L;
        if (appendedUri != null) {
            try {
                itemId = Long.parseLong(appendedUri.getLastPathSegment());
            } catch (final NumberFormatException e) {
                Logger.error(TAG, "parse media id failed", e);
            }
        }
        return itemId;
    }

    public static long getIdByFile(
            final ContentResolver resolver, final FileRef fileRef)
    {
        if (!fileRef.isFile()) {
            return -1L;
        }
        // The id of the file's row, inserted when the file has none yet. A directory or missing
        // file gives -1.
        final long itemId = getIdByPath(resolver,
                MediaType.fromFileInfo(fileRef), fileRef.getAbsolutePath());
        // The insert runs only when no row was found, and it gives -1 itself if the insert fails,
        // so -1 means the file still has no row.
        return (itemId != -1L) ? itemId : addMediaFile(resolver,
                MediaType.fromFileInfo(fileRef), fileRef.getAbsolutePath());
    }

    /**
     * Removes the store rows for the file's path, trying the typed table picked from its MIME
     * category first and, if that deletes nothing, the generic files table by "_data". An existing
     * directory gives false without touching the store, but a path that no longer exists is still
     * handled, so this works after the file is deleted from disk.
     */
    public static boolean removeFile(
            final ContentResolver resolver, final FileRef fileRef)
    {
        if ((fileRef.exists()) && (!fileRef.isFile())) {
            return false;
        }
        // If FileUtils.getFileCategory gives null, deleteItem returns false at once and the
        // fallback below runs.
        boolean success = deleteItem(resolver, FileUtils.getFileCategory(
                FileUtils.getFileMimeType(fileRef)),
                -1L, fileRef.getAbsolutePath());
        if (!success) {
            final Uri uri = MediaStore.Files.getContentUri("external");
            success = delete(resolver, uri, "_data=?",
                    new String[] { fileRef.getAbsolutePath() }) > 0;
        }
        return success;
    }

    /**
     * Deletes by _id only; true when at least one row was removed.
     */
    public static boolean deleteById(
            final ContentResolver resolver,
            final MediaType type, final long itemId)
    {
        return deleteItem(resolver, type, itemId, null);
    }

    /**
     * Lists thumbnails as ScanEntries of media id, file path and kind. Images and videos read
     * their thumbnail tables, filtered by kind when one is given. For audio, each track's album id
     * is turned into an album-art URI and resolved to a file through MediaPathResolver, with kind
     * -1. Other types are logged and give null, as does a null type or an already-cancelled token.
     */
    public static ScanEntry[] listThumbnails(
            final Context ctx,
            final MediaType type, final ThumbnailKind kind,
            final CancelToken cancelToken)
    {
        if ((type == null) ||
                ((cancelToken != null) && (cancelToken.isCancelled()))) {
            return null;
        }
        Uri uri;
        String idCol;
        String kindCol;
        String pathCol;
        String[] projection;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Images.Thumbnails.IMAGE_ID;
            kindCol = MediaStore.Images.Thumbnails.KIND;
            pathCol = MediaStore.Images.Thumbnails.DATA;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Video.Thumbnails.VIDEO_ID;
            kindCol = MediaStore.Video.Thumbnails.KIND;
            pathCol = MediaStore.Video.Thumbnails.DATA;
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Audio.Media.ALBUM_ID;
            kindCol = null;
            pathCol = null;
        } else {
            Logger.error(TAG, "Unk./Invalid media type: " + type);
            return null;
        }
        ArrayList<ScanEntry> entries = new ArrayList<ScanEntry>();
        HashSet<String> seenPaths = new HashSet<String>();
        if (pathCol != null) {
            projection = new String[] { idCol, pathCol, kindCol };
        } else {
            projection = new String[] { idCol };
        }
        // The kind filter applies only when a kind is given and the table has a kind column, so
        // audio ignores kind.
        String where = (((kind != null) && (kindCol != null)) ?
                (kindCol + "=?") : null);
        String[] whereParams = (((kind != null) && (kindCol != null)) ?
                new String[] { "" + kind.getValue() } : null);
        Cursor cursor = query(ctx.getContentResolver(),
                uri, projection, where, whereParams, null);
        if (cursor != null) {
            try {
                while ((cursor.moveToNext()) &&
                        ((cancelToken == null) ||
                                (!cancelToken.isCancelled()))) {
                    long itemId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[0]));
                    String path;
                    int thumbKind;
                    if (pathCol != null) {
                        path = cursor.getString(
                                cursor.getColumnIndexOrThrow(projection[1]));
                        thumbKind = cursor.getInt(
                                cursor.getColumnIndexOrThrow(projection[2]));
                    } else {
                        // Resolving the art file happens once per audio track, and tracks on the
                        // same album resolve to the same path; the duplicate check below drops
                        // those repeats.
                        FileRef artFile = MediaPathResolver.resolveFile(ctx,
                                ContentUris.withAppendedId(ALBUM_ART_URI,
                                        itemId));
                        path = artFile != null ? artFile.getPath() : null;
                        thumbKind = -1;
                    }
                    // Rows with no path, or with a path already listed, are skipped; the first row
                    // for a path keeps its id.
                    if ((path == null) || (seenPaths.contains(path))) {
                        continue;
                    }
                    entries.add(new ScanEntry(itemId,
                            path, ThumbnailKind.ofValue(thumbKind)));
                    seenPaths.add(path);
                }
            } finally {
                cursor.close();
            }
        }
        return entries.toArray(new ScanEntry[entries.size()]);
    }

    /**
     * True when an image thumbnail row has DATA equal to thumbPath; video thumbnails aren't
     * checked, and a failed query gives false.
     */
    public static boolean hasThumbnailForPath(
            final ContentResolver resolver, final String thumbPath)
    {
        boolean success = false;
        final Cursor cursor = query(resolver,
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Thumbnails.DATA },
                MediaStore.Images.Thumbnails.DATA + "=?",
                new String[] { thumbPath }, null);
        if (cursor != null) {
            try {
                success = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Decodes the stored thumbnail for mediaId. For images and videos it finds the thumbnail row
     * for that id and kind, then decodes the file at its path. For audio, mediaId is an album id,
     * and the album-art stream is read fully into memory before decoding. A preferredSize sends
     * decoding through BitmapUtils with that size. Null type, an id of -1, a document type, no
     * row, or a failed open or decode all give null.
     */
    public static Bitmap getThumbnail(
            final ContentResolver resolver,
            final MediaType type, final long mediaId,
            final ThumbnailKind kind, final Size preferredSize)
    {
        if ((type == null) || (mediaId == -1L)) {
            return null;
        }
        String pathCol;
        Uri uri;
        String idCol;
        String kindCol;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            pathCol = MediaStore.Images.Thumbnails.DATA;
            idCol = MediaStore.Images.Thumbnails.IMAGE_ID;
            kindCol = MediaStore.Images.Thumbnails.KIND;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            pathCol = MediaStore.Video.Thumbnails.DATA;
            idCol = MediaStore.Video.Thumbnails.VIDEO_ID;
            kindCol = MediaStore.Video.Thumbnails.KIND;
        } else if (type == MediaType.AUDIO) {
            uri = ContentUris.withAppendedId(ALBUM_ART_URI, mediaId);
            pathCol = null;
            idCol = null;
            kindCol = null;
        } else {
            Logger.error(TAG, "Unk./Invalid media type: " + type);
            return null;
        }
        Bitmap bmp = null;
        if (idCol != null) {
            // Both the media id and the kind must match, so a thumbnail of another kind for the
            // same item is not returned.
            String where = idCol + "=? and " + kindCol + "=?";
            String[] whereParams = new String[] {
                    mediaId + "", kind.getValue() + ""
            };
            Cursor cursor = query(resolver,
                    uri, new String[] { pathCol }, where, whereParams, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        if (preferredSize != null) {
                            bmp = BitmapUtils.decodeFile(path, preferredSize);
                        } else {
                            bmp = BitmapFactory.decodeFile(path);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            // Audio: album art
            InputStream in = openInputStream(resolver, uri);
            if (in != null) {
                try {
                    // Any exception while reading or decoding is logged and leaves bmp null.
                    byte[] data = StreamUtils.readBytes(in, 2048, null);
                    if (preferredSize != null) {
                        bmp = BitmapUtils.decodeBytes(data, preferredSize);
                    } else {
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (final Exception e) {
                    Logger.error(TAG, "read thumb failed", e);
                }
            }
        }
        return bmp;
    }

    /**
     * Maps path to the id getThumbnail expects through getMediaId, which gives the album id for
     * audio; an unknown path gives -1, and getThumbnail then returns null.
     */
    public static Bitmap getThumbnailByPath(
            final ContentResolver resolver, final MediaType type,
            final String path, final ThumbnailKind kind, final Size size)
    {
        if (type == null) {
            return null;
        }
        return getThumbnail(resolver, type,
                getMediaId(resolver, type, path), kind, size);
    }

    /**
     * Inserts a thumbnail row linked to mediaId, writes bmp compressed into the stream the
     * provider opens for the new row, and returns that row's id. Image and video rows also store
     * kind and bitmap size, 0 by 0 when bmp is null; audio rows in ALBUM_ART_URI hold only the
     * album id. A null bmp still creates the row, and a failed write is logged while the id is
     * still returned. Null type, an id of -1, a document type, a failed insert or a non-numeric
     * segment gives -1.
     */
    public static long saveThumbnail(
            final ContentResolver resolver,
            final MediaType type, final long mediaId,
            final Bitmap bmp, final ThumbnailKind kind,
            final Bitmap.CompressFormat format)
    {
        if ((type == null) || (mediaId == -1L)) {
            return -1L;
        }
        Uri uri;
        String idCol;
        String kindCol = null;
        String widthCol = null;
        String heightCol = null;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Images.Thumbnails.IMAGE_ID;
            kindCol = MediaStore.Images.Thumbnails.KIND;
            widthCol = MediaStore.Images.Thumbnails.WIDTH;
            heightCol = MediaStore.Images.Thumbnails.HEIGHT;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Video.Thumbnails.VIDEO_ID;
            kindCol = MediaStore.Video.Thumbnails.KIND;
            widthCol = MediaStore.Video.Thumbnails.WIDTH;
            heightCol = MediaStore.Video.Thumbnails.HEIGHT;
        } else if (type == MediaType.AUDIO) {
            uri = ALBUM_ART_URI;
            idCol = MediaStore.Audio.Media.ALBUM_ID;
        } else {
            Logger.error(TAG, "Unk./Invalid. media type: " + type);
            return -1L;
        }
        ContentValues values = new ContentValues();
        values.put(idCol, mediaId);
        if (kindCol != null) {
            // kind must be non-null for images and videos, since its value is read here without a
            // check.
            values.put(kindCol, kind.getValue());
            values.put(widthCol, (bmp != null) ? bmp.getWidth() : 0);
            values.put(heightCol, (bmp != null) ? bmp.getHeight() : 0);
        }
        Uri imgUri = insert(resolver, uri, values);
        if (imgUri != null) {
            if (bmp != null) {
                OutputStream out = openOutputStream(resolver, imgUri);
                if (out != null) {
                    try {
                        // Quality 100 is the highest setting for lossy formats; PNG ignores the
                        // quality value.
                        bmp.compress(format, 100, out);
                    } catch (final Exception e) {
                        Logger.error(TAG, "write thumb failed", e);
                    } finally {
                        // The stream is closed even when compress throws, and an error from close
                        // itself is dropped.
                        try {
                            out.close();
                        } catch (final IOException e) {
                            // Ignored ...
                        }
                    }
                }
            }
            try {
                return Long.parseLong(imgUri.getLastPathSegment());
            } catch (final NumberFormatException e) {
                Logger.error(TAG, "parse thumb id failed", e);
            }
        }
        return -1L;
    }

    /**
     * Resolves path with getMediaId, so for audio the thumbnail is saved against the album, and
     * any track on that album reaches the same art.
     */
    public static long saveThumbnailByPath(
            final ContentResolver resolver,
            final MediaType type, final String path,
            final Bitmap bmp, final ThumbnailKind kind,
            final Bitmap.CompressFormat format)
    {
        return saveThumbnail(resolver,
                type, getMediaId(resolver, type, path), bmp, kind, format);
    }

    /**
     * Deletes thumbnail rows for mediaId, for one kind only when kind is non-null, and returns the
     * provider's row count. Null type, an id of -1 or an unsupported type gives 0 without a call;
     * a failed delete gives -1. For audio the album's own art URI is deleted with no selection.
     */
    public static int deleteThumbnails(
            final ContentResolver resolver,
            final MediaType type, final long mediaId,
            final ThumbnailKind kind)
    {
        if ((type == null) || (mediaId == -1L)) {
            return 0;
        }
        Uri uri;
        String idCol;
        String kindCol;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Images.Thumbnails.IMAGE_ID;
            kindCol = (kind != null) ?
                    MediaStore.Images.Thumbnails.KIND : null;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Video.Thumbnails.VIDEO_ID;
            kindCol = (kind != null) ?
                    MediaStore.Video.Thumbnails.KIND : null;
        } else if (type == MediaType.AUDIO) {
            // Audio: album art, no kind
            uri = ContentUris.withAppendedId(ALBUM_ART_URI, mediaId);
            idCol = null;
            kindCol = null;
        } else {
            Logger.error(TAG, "Unk./Invalid media type: " + type);
            return 0;
        }
        String where = null;
        String[] whereParams = null;
        // For an image with id 7 and a kind, the selection becomes "image_id=? and kind=?" bound
        // to "7" and the kind's value; with no kind only "image_id=?" is used.
        if (idCol != null) {
            where = idCol + "=?";
            whereParams = new String[] { mediaId + "" };
            if (kindCol != null) {
                where += " and " + kindCol + "=?";
                whereParams = new String[] {
                        mediaId + "", kind.getValue() + ""
                };
            }
        }
        return delete(resolver, uri, where, whereParams);
    }

    /**
     * Resolves path with getMediaId first, so deleting by an audio track's path removes its whole
     * album's art.
     */
    public static int deleteThumbnailsByPath(
            final ContentResolver resolver,
            final MediaType type, final String path,
            final ThumbnailKind kind)
    {
        return deleteThumbnails(resolver,
                type, getMediaId(resolver, type, path), kind);
    }

    /**
     * Reads one row the same way listItemsLimited reads many, matched by _id when itemPath is null
     * and by DATA path otherwise. field1 marks a duration in the fifth slot (video, audio) and
     * field2 an orientation (image); for documents the fifth slot is null and neither value is
     * read. Null type, no key, no row, a failed query or a rejected path gives null.
     */
    private static DownloadTask queryItem(
            final ContentResolver resolver,
            final MediaType type, final long itemId,
            final String itemPath)
    {
        if ((type == null) || ((itemId == -1L) && (itemPath == null))) {
            return null;
        }
        Uri uri;
        String idCol;
        String pathCol;
        String field1;
        String field2;
        String[] projection;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Images.Media._ID;
            pathCol = MediaStore.Images.Media.DATA;
            field1 = null;
            field2 = MediaStore.Images.Media.ORIENTATION;
            projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    field2
            };
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Video.Media._ID;
            pathCol = MediaStore.Video.Media.DATA;
            field1 = MediaStore.Video.Media.DURATION;
            field2 = null;
            projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    field1
            };
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Audio.Media._ID;
            pathCol = MediaStore.Audio.Media.DATA;
            field1 = MediaStore.Audio.Media.DURATION;
            field2 = null;
            projection = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    field1
            };
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
            idCol = MediaStore.Files.FileColumns._ID;
            pathCol = MediaStore.Files.FileColumns.DATA;
            field1 = null;
            field2 = null;
            projection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    field1
            };
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        // A given path takes precedence over the id. For example, an itemId of 12 with a null path
        // matches "_id=?" bound to "12".
        final String col = ((itemPath == null) ? idCol : pathCol);
        final String where = col + "=?";
        final Cursor cursor = query(resolver,
                uri, projection, where,
                new String[] { (itemPath == null) ? (itemId + "") : itemPath },
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long foundId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[0]));
                    String dataPath = cursor.getString(
                            cursor.getColumnIndexOrThrow(projection[1]));
                    long fileSize = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[2]));
                    long lastModified = cursor.getLong(
                            cursor.getColumnIndexOrThrow(projection[3]));
                    FileRef fileRef;
                    try {
                        fileRef = new FileRef(dataPath);
                    } catch (final RuntimeException e) {
                        Logger.error(TAG, "invalid file: " + dataPath);
                        return null;
                    }
                    long duration = -1L;
                    int orientation = -1;
                    if (field1 != null) {
                        duration = cursor.getLong(cursor.getColumnIndexOrThrow(projection[4]));
                    } else if (field2 != null) {
                        orientation = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4]));
                    }
                    return new DownloadTask(foundId, fileRef, fileSize,
                            (lastModified * 1000L), duration, orientation);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Projects only the id column and reports true as soon as a matching row exists; the key rules
     * are the same as in queryItem.
     */
    private static boolean itemExists(
            final ContentResolver resolver,
            final MediaType type, final long itemId,
            final String itemPath)
    {
        if ((type == null) || ((itemId == -1L) && (itemPath == null))) {
            return false;
        }
        Uri uri;
        String idCol;
        String pathCol;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Images.Media._ID;
            pathCol = MediaStore.Images.Media.DATA;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Video.Media._ID;
            pathCol = MediaStore.Video.Media.DATA;
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Audio.Media._ID;
            pathCol = MediaStore.Audio.Media.DATA;
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
            idCol = MediaStore.Files.FileColumns._ID;
            pathCol = MediaStore.Files.FileColumns.DATA;
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        String col = ((itemPath == null) ? idCol : pathCol);
        String where = col + "=?";
        String[] whereParams = new String[] {
                (itemPath == null) ? (itemId + "") : itemPath
        };
        Cursor cursor = query(resolver,
                uri, new String[] { idCol }, where, whereParams, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The WIDTH and HEIGHT columns are read only on Jelly Bean and later, and this returns null on
     * older systems before any query runs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Size queryImageSize(
            final ContentResolver resolver,
            final MediaType type, final long itemId,
            final String itemPath)
    {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ||
                (type == null) || ((itemId == -1L) && (itemPath == null)) ||
                ((type != MediaType.IMAGE) && (type != MediaType.VIDEO))) {
            return null;
        }
        Uri uri;
        String pathCol;
        String[] projection;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            pathCol = MediaStore.Images.Media.DATA;
            projection = new String[] {
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            pathCol = MediaStore.Video.Media.DATA;
            projection = new String[] {
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
            };
        }
        // The literal "_id" names the same column as the _ID constants used in the other lookups.
        final String col = ((itemPath == null) ? "_id" : pathCol);
        final String where = col + "=?";
        final Cursor cursor = query(resolver, uri, projection, where,
                new String[] { (itemPath == null) ? (itemId + "") : itemPath },
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int width = cursor.getInt(
                            cursor.getColumnIndexOrThrow(projection[0]));
                    int height = cursor.getInt(
                            cursor.getColumnIndexOrThrow(projection[1]));
                    return new Size(width, height);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deletes rows matching the id, or the exact path when one is given, in the table for type. It
     * returns true only when at least one row went; no match, a failed call (-1), a null type or
     * no key give false, while an unknown type throws.
     */
    private static boolean deleteItem(
            final ContentResolver resolver,
            final MediaType type, final long itemId,
            final String itemPath)
    {
        if ((type == null) || ((itemId == -1L) && (itemPath == null))) {
            return false;
        }
        Uri uri;
        String idCol;
        String pathCol;
        if (type == MediaType.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Images.Media._ID;
            pathCol = MediaStore.Images.Media.DATA;
        } else if (type == MediaType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Video.Media._ID;
            pathCol = MediaStore.Video.Media.DATA;
        } else if (type == MediaType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            idCol = MediaStore.Audio.Media._ID;
            pathCol = MediaStore.Audio.Media.DATA;
        } else if (type == MediaType.DOC) {
            uri = MediaStore.Files.getContentUri("external");
            idCol = MediaStore.Files.FileColumns._ID;
            pathCol = MediaStore.Files.FileColumns.DATA;
        } else {
            throw new IllegalArgumentException("Unk. media type: " + type);
        }
        final String col = ((itemPath == null) ? idCol : pathCol);
        final String with = col + "=?";
        final String[] whereParams = new String[] {
                (itemPath == null) ? (itemId + "") : itemPath
        };
        final int rows = delete(resolver, uri, with, whereParams);
        return rows > 0;
    }
}
