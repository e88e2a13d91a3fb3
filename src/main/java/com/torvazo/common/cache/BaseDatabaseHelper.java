/*
 * Keeps the database handle for subclasses: onCreate and onUpgrade store the handle the framework
 * passes in, then call the createTables or migrate hook, and openDatabase fills it from
 * getWritableDatabase. getDatabase returns null until one of these has run.
 */
package com.torvazo.common.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvazo.common.Logger;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

	protected Context context;

	private SQLiteDatabase database;

	public BaseDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Stored first so createTables can reach the handle through getDatabase.
		this.database = db;
		createTables();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.verbose(getClass().getName(), "Updating db '" + db.getPath() + "' from version " + oldVersion + " to " + newVersion);
		this.database = db;
		migrate(oldVersion, newVersion);
	}

	protected void openDatabase() {
		database = getWritableDatabase();
	}

	protected SQLiteDatabase getDatabase() {
		return database;
	}

	protected abstract void migrate(int oldVersion, int newVersion);

	protected abstract void createTables();

}
