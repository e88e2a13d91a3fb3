/*
 * Holds the column names and SQL types of the thumbs and config tables as parallel arrays and
 * turns them into CREATE TABLE statements. Positions in the name arrays serve elsewhere as column
 * identifiers, and columnFor maps each ThumbSize to one of the three thumbnail path columns.
 */
package com.torvazo.common.cache;

import android.database.sqlite.SQLiteDatabase;

import com.torvazo.common.task.ThumbSize;

public class TableSchemas {

	/**
	 * Each name pairs with the type at the same index in THUMB_TYPES; reordering either array
	 * changes the generated schema and the indices callers read from cursors.
	 */
	public static final String[] THUMB_COLUMNS = { "file_id", "file_info", "small_thumb", "medium_thumb", "big_thumb" };

	public static final String[] CONFIG_COLUMNS = { "id", "value" };

	public static final String[] THUMB_TYPES = { "TEXT PRIMARY KEY", "TEXT NOT NULL", "TEXT", "TEXT", "TEXT" };

	public static final String[] CONFIG_TYPES = { "INTEGER PRIMARY KEY", "TEXT" };

	public static void createThumbsTable(SQLiteDatabase db) {
		db.execSQL(buildCreateSql("thumbs", THUMB_COLUMNS, THUMB_TYPES));
	}

	public static void createConfigTable(SQLiteDatabase db) {
		db.execSQL(buildCreateSql("config", CONFIG_COLUMNS, CONFIG_TYPES));
	}

	/**
	 * Example: MEDIUM gives index 3, medium_thumb; the default branch is reached only by a
	 * ThumbSize constant with no case here.
	 */
	public static String columnFor(ThumbSize size) {
		String s;
		switch (size) {
			case SMALL:
				s = THUMB_COLUMNS[2];
				break;
			case MEDIUM:
				s = THUMB_COLUMNS[3];
				break;
			case BIG:
				s = THUMB_COLUMNS[4];
				break;
			default:
				throw new IllegalArgumentException("Invalid size type: " + size);
		}
		return s;
	}

	// When append is false the closing parenthesis is left out so that callers can add constraints.
	public static String buildCreateSql(String tableName, String[] columns, String[] columnTypes, boolean append) {
		StringBuilder eb = new StringBuilder();
		eb.append("CREATE TABLE ").append(tableName).append(" (");
		// Example: config yields CREATE TABLE config (id INTEGER PRIMARY KEY, value TEXT); the
		// separator is skipped after the last column, and columnTypes must be at least as long as
		// columns.
		for (int i = 0; i < columns.length; i++) {
			eb.append(columns[i]).append(" ").append(columnTypes[i]);
			if (i < columns.length - 1) {
				eb.append(", ");
			}
		}
		if (append) {
			eb.append(")");
		}
		return eb.toString();
	}

	public static String buildCreateSql(String tableName, String[] columns, String[] columnTypes) {
		return buildCreateSql(tableName, columns, columnTypes, true);
	}

}
