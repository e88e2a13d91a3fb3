/*
 * Keeps one row per file id in the thumbs table, holding a JSON file signature and up to three
 * thumbnail paths, one per ThumbSize. Reads map cursor columns back into ThumbSet objects, with
 * all sizes or only the one requested. Writes go through saveThumb, which inserts a full row the
 * first time an id is seen and afterwards updates only the column of the given size. Subclasses
 * supply a storage location through getThumbStore and the table and migration hooks of the base
 * helper.
 */
package com.torvazo.common.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvazo.common.FileRef;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.task.ThumbSize;

import java.util.ArrayList;
import java.util.List;

public abstract class ThumbDatabase extends BaseDatabaseHelper {

	public ThumbDatabase(Context context, String name, int version) {
		super(context, name, version);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		TableSchemas.createThumbsTable(db);
		super.onCreate(db);
	}

	public List<ThumbSet> listThumbs(CancelToken cancelToken) {
		Cursor cursor;
		List<ThumbSet> list;

		// Only id and signature are selected, so the listed ThumbSet objects carry no thumbnail
		// paths.
		cursor = getDatabase().query(true, "thumbs", new String[] { TableSchemas.THUMB_COLUMNS[0],
				TableSchemas.THUMB_COLUMNS[1] }, null, null, null, null, null, null);
		try {
			list = new ArrayList<>();
			// A cancelled token stops the loop early and the rows read so far are returned; a null
			// token never cancels.
			while (cursor.moveToNext() && !(cancelToken != null && cancelToken.isCancelled())) {
				list.add(new ThumbSet(cursor.getString(0), new FileSignature(cursor.getString(1))));
			}
		} finally {
			cursor.close();
		}

		return list;
	}

	public ThumbSet loadThumb(String fileId, ThumbSize thumbSize) {
		Cursor cursor;
		String[] columns;
		ThumbSet thumb;

		// With a size, only id, signature and that size's column are selected, so the path sits at
		// index 2; with null all five columns come back in schema order.
		if (thumbSize != null) {
			columns = new String[] { TableSchemas.THUMB_COLUMNS[0], TableSchemas.THUMB_COLUMNS[1],
					TableSchemas.columnFor(thumbSize) };
		} else {
			columns = null;
		}
		cursor = getDatabase().query(true, "thumbs", columns, TableSchemas.THUMB_COLUMNS[0] + "=?", new String[] { fileId },
				null, null, null, null);
		try {
			// Stays null when no row matches the id.
			thumb = null;
			if (cursor.moveToFirst()) {
				thumb = new ThumbSet(cursor.getString(0), new FileSignature(cursor.getString(1)));
				if (thumbSize != null) {
					thumb.setBySize(thumbSize, cursor.getString(2));
				} else {
					thumb.setSmall(cursor.getString(2));
					thumb.setMedium(cursor.getString(3));
					thumb.setBig(cursor.getString(4));
				}
			}
		} finally {
			cursor.close();
		}

		return thumb;
	}

	public ThumbSet loadThumb(String fileId) {
		return loadThumb(fileId, null);
	}

	public String getThumbPath(String fileId, ThumbSize thumbSize) {
		Cursor cursor;
		String path;

		// The result is null both when no row exists and when the row has no path for that size.
		cursor = getDatabase().query(true, "thumbs", new String[] { TableSchemas.columnFor(thumbSize) },
				TableSchemas.THUMB_COLUMNS[0] + "=?", new String[] { fileId }, null, null, null, null);
		try {
			path = null;
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}

		return path;
	}

	public boolean hasThumb(String fileId, ThumbSize thumbSize) {
		Cursor cursor;
		String whereClause;

		whereClause = TableSchemas.THUMB_COLUMNS[0] + "=?";
		if (thumbSize != null) {
			// With a size, a row counts only if that path is set; with null any row for the id
			// counts, which is what containsThumb relies on.
			whereClause += " and " + TableSchemas.columnFor(thumbSize) + " is not null";
		}
		cursor = getDatabase().query(true, "thumbs", new String[] { TableSchemas.THUMB_COLUMNS[0] }, whereClause,
				new String[] { fileId }, null, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public boolean containsThumb(String fileId) {
		return hasThumb(fileId, null);
	}

	int insertThumb(ThumbSet cache) {
		ContentValues values;
		long id;

		values = new ContentValues();
		values.put(TableSchemas.THUMB_COLUMNS[0], cache.getName());
		// The signature is stored as JSON text, the same text FileSignature is built from when
		// rows are read back.
		values.put(TableSchemas.THUMB_COLUMNS[1], cache.getInfo().toJson());
		values.put(TableSchemas.THUMB_COLUMNS[2], cache.getSmall());
		values.put(TableSchemas.THUMB_COLUMNS[3], cache.getMedium());
		values.put(TableSchemas.THUMB_COLUMNS[4], cache.getBig());
		id = getDatabase().insert("thumbs", null, values);

		return (int) id;
	}

	public void saveThumb(ThumbSet cache, ThumbSize size) {
		ContentValues values;

		// A new id gets the whole ThumbSet inserted, every size included, whatever size is passed;
		// an existing id has only the column for size overwritten and keeps its stored signature.
		if (!containsThumb(cache.getName())) {
			insertThumb(cache);
		} else {
			values = new ContentValues();
			values.put(TableSchemas.columnFor(size), cache.getBySize(size));
			getDatabase().update("thumbs", values, TableSchemas.THUMB_COLUMNS[0] + "=?", new String[] { cache.getName() });
		}
	}

	public void deleteThumb(String fileId) {
		getDatabase().delete("thumbs", TableSchemas.THUMB_COLUMNS[0] + "=?", new String[] { fileId });
	}

	public abstract FileRef getThumbStore();

}
