/*
 * Stores integer-keyed string values in a two-column config table and returns them as NamedValue
 * objects. The final onCreate builds the table before the base hook runs, and saveConfig probes
 * with hasConfig to choose insert or update, so each id keeps one row.
 */
package com.torvazo.common.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvazo.common.beans.NamedValue;

public abstract class ConfigDatabase extends BaseDatabaseHelper {

	public ConfigDatabase(Context context, String name, int version) {
		super(context, name, version);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Runs before super.onCreate so a subclass's createTables can rely on the config table
		// existing.
		TableSchemas.createConfigTable(db);
		super.onCreate(db);
	}

	public NamedValue loadConfig(int confid) {
		Cursor cursor;
		cursor = getDatabase().query(true, "config", null, TableSchemas.CONFIG_COLUMNS[0] + "=" + confid, null, null, null,
				null, null);
		try {
			if (cursor.moveToFirst()) {
				// Index 1 is the value column because a null column list selects all columns in
				// schema order; a missing row still yields a NamedValue, with a null value.
				return new NamedValue(confid, cursor.getString(1));
			} else {
				return new NamedValue(confid, null);
			}
		} finally {
			cursor.close();
		}
	}

	public boolean hasConfig(int confid) {
		Cursor cursor = getDatabase()
				.query(true, "config", null, TableSchemas.CONFIG_COLUMNS[0] + "=" + confid, null, null, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	int insertConfig(NamedValue config) {
		ContentValues values = new ContentValues();
		values.put(TableSchemas.CONFIG_COLUMNS[0], config.getId());
		values.put(TableSchemas.CONFIG_COLUMNS[1], config.valueOrDefault(null));
		// SQLite returns the new row id, or -1 on failure, narrowed here to int.
		return (int) getDatabase().insert("config", null, values);
	}

	public void saveConfig(NamedValue config) {
		if (!hasConfig(config.getId())) {
			insertConfig(config);
		} else {
			ContentValues values = new ContentValues();
			// Only the value column changes; the id goes into the where clause as a plain number,
			// so no selection arguments are needed.
			values.put(TableSchemas.CONFIG_COLUMNS[1], config.valueOrDefault(null));
			getDatabase().update("config", values, TableSchemas.CONFIG_COLUMNS[0] + "=" + config.getId(), null);
		}
	}

}
