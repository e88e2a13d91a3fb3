// Stand-in for the device's media provider (the "media" authority), which is Android's own and
// outside this project. The host here (Robolectric) puts its FakeMediaProvider there, which follows
// the newer platform rules: it refuses the app's inserts with _data and answers none of its bucket
// queries, so the app's media screens would stay empty. AppLauncher.prepareDevice registers this one
// in its place, as a device has its media provider.
package com.torvazo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The legacy MediaStore tables over SQLite (one files table with images, video and audio as views
 * of it, thumbnails and album art kept as files). An insert fills a row from its file the way the
 * platform's scanner does (MIME type, bucket, size, date, image size; an audio album is its folder);
 * the selection is wrapped in parentheses and null columns are left out, as the legacy provider did.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String[] MEDIA = {"images", "audio", "video"}; // media_type 1, 2, 3
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, orientation INTEGER DEFAULT 0,"
                + " duration INTEGER, width INTEGER, height INTEGER, album TEXT, album_id INTEGER)");
        db.execSQL("CREATE TABLE thumbs (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER, media INTEGER)");
        db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE, _data TEXT)");
        return true;
    }

    /** The table of a uri and the condition that picks its rows. */
    private String[] target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String id = seg.size() > 3 ? seg.get(3) : null;
        String table;
        String where = null;
        if (seg.get(1).equals("file")) {
            table = "files";
            id = seg.size() > 2 ? seg.get(2) : null;
        } else if (seg.get(2).equals("albumart")) {
            table = "albums";
            where = id != null ? "album_id=" + Long.parseLong(id) : null;
            id = null;
        } else if (seg.get(2).equals("thumbnails")) {
            table = "thumbs";
            where = "media=" + mediaType(seg.get(1));
        } else {
            table = "files";
            where = "media_type=" + mediaType(seg.get(1));
        }
        if (id != null) where = (where != null ? where + " AND " : "") + "_id=" + Long.parseLong(id);
        return new String[]{table, where};
    }

    private static int mediaType(String name) {
        for (int i = 0; i < MEDIA.length; i++) if (MEDIA[i].equals(name)) return i + 1;
        throw new IllegalArgumentException(name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().contains("media_scanner")) return new MatrixCursor(new String[]{"volume"});
        String[] target = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(target[0]);
        if (target[1] != null) builder.appendWhere(target[1]);
        // The legacy query builder left out null columns.
        if (projection != null) projection = java.util.Arrays.stream(projection).filter(java.util.Objects::nonNull).toArray(String[]::new);
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        ContentValues row = new ContentValues(values);
        if (target[0].equals("albums")) {
            File art = new File(getContext().getExternalCacheDir(), "albumart-" + values.getAsLong("album_id"));
            row.put("_data", art.getAbsolutePath());
            db.update("albums", row, "album_id=" + values.getAsLong("album_id"), null);
            return ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
        }
        if (target[0].equals("thumbs")) {
            row.put("media", Integer.parseInt(target[1].substring(6)));
            long id = db.insert("thumbs", null, row);
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
            dir.mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", new File(dir, id + ".jpg").getAbsolutePath());
            db.update("thumbs", data, "_id=" + id, null);
            return ContentUris.withAppendedId(uri, id);
        }
        File file = new File(values.getAsString("_data"));
        String name = file.getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        int type = 0;
        if (target[1] != null) type = Integer.parseInt(target[1].substring(11));
        else if (mime != null) for (int i = 0; i < MEDIA.length; i++) if (mime.startsWith(MEDIA[i].replace("images", "image") + "/")) type = i + 1;
        row.put("media_type", type);
        row.put("mime_type", mime);
        row.put("_display_name", name);
        row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("bucket_id", file.getParent().toLowerCase().hashCode());
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("_size", file.length());
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        if (type == 1) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
        } else if (type == 2) {
            String album = file.getParentFile().getName();
            ContentValues albumRow = new ContentValues();
            albumRow.put("album", album);
            db.insertWithOnConflict("albums", null, albumRow, SQLiteDatabase.CONFLICT_IGNORE);
            try (Cursor c = db.rawQuery("SELECT album_id FROM albums WHERE album=?", new String[]{album})) {
                c.moveToFirst();
                row.put("album_id", c.getLong(0));
            }
            row.put("album", album);
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] target = target(uri);
        return db.delete(target[0], where(target[1], selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] target = target(uri);
        return db.update(target[0], values, where(target[1], selection), args);
    }

    private static String where(String condition, String selection) {
        if (selection == null) return condition;
        return condition != null ? condition + " AND (" + selection + ")" : selection;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only a row's file opens (not the bare tables the platform's ExifInterface asks for).
        if (!uri.getLastPathSegment().matches("\\d+")) throw new FileNotFoundException(uri.toString());
        String[] target = target(uri);
        try (Cursor c = db.query(target[0], new String[]{"_data"}, target[1], null, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            if (mode.equals("r") && !file.exists()) throw new FileNotFoundException(file.getPath());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
