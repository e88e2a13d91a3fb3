/*
 * Keeps one SQLite table of quick-access entries, each keyed by a provider kind code plus a path,
 * with a display name and an optional data string. A single shared instance opens the database
 * when it is built. When tables are first created, it deletes the database named fsdb, creates the
 * table with a composite key on type and path, and adds one entry per storage root. The contains
 * lookups filter by kind and compare path or name without regard to case, while updateName and
 * removeEntry match kind and path exactly.
 */
package com.torvazo.fileselector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvazo.common.FileRef;
import com.torvazo.common.StorageLocations;
import com.torvazo.common.cache.ConfigDatabase;
import com.torvazo.common.cache.TableSchemas;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.Access;
import com.torvazo.fileselector.model.ProviderKind;

import java.util.ArrayList;
import java.util.List;

public final class QuickAccessDb extends ConfigDatabase {

    /**
     * Column order here is also the table's column order, so getEntriesByType reads path, name and
     * data at cursor indexes 1, 2 and 3. The two arrays must stay the same length and aligned.
     */
    private static final String[] columnNames = {"type", "path", "name", "data"};
    private static final String[] columnTypes = {"INTEGER", "TEXT", "TEXT", "TEXT"};

    private static QuickAccessDb instance;

    private QuickAccessDb(Context context) {
        super(context, "app.db", 2);
        openDatabase();
    }

    /**
     * Only the first call's context is used. Later calls return that same instance and ignore
     * their argument.
     */
    public static QuickAccessDb getInstance(Context context) {
        if (instance == null) instance = new QuickAccessDb(context);
        return instance;
    }

    @Override
    protected void createTables() {
        // The database named fsdb is deleted each time this table set is created.
        context.deleteDatabase("fsdb");
        // The clause appended after the builder output ends with two closing parentheses, one for
        // the key list and one for the column list, so each (type, path) pair can appear only
        // once.
        String query = TableSchemas.buildCreateSql("quick_access",
                columnNames, columnTypes, false) + ", PRIMARY KEY ("
                + columnNames[0] + ", " + columnNames[1] + "))";
        getDatabase().execSQL(query);
        init();
        // Adds entries with no duplicate check, since the table has just been created.
        addStorageRoots(false);
    }

    @Override
    protected void migrate(int oldVersion, int newVersion) {
        // Moving from version 1 drops the thumbs table, which createTables here does not define.
        if (oldVersion == 1) {
            getDatabase().execSQL("DROP TABLE IF EXISTS 'thumbs'");
        }
    }

    private void init() {
    }

    /**
     * Index 0 counts as internal storage: it gets the localized name and is added even when
     * exists() is false, while later roots are skipped if missing. With discardExisting, a root is
     * also skipped when an entry of the same kind already has its path or its name, ignoring case.
     */
    private void addStorageRoots(boolean discardExisting) {
        FileRef[] files = StorageLocations.getAllStorages(context);
        for (int i = 0; i < files.length; i++) {
            FileRef file = files[i];
            String path = file.getAbsolutePath();
            String name = i == 0
                    ? context.getString(R.string.internal_storage) :
                    file.getName();
            if ((i > 0 && !file.exists()) ||
                    (discardExisting && containsPathOrName(
                            ProviderKind.LOCAL_ACCESS, path, name))) continue;
            addEntry(new Access(ProviderKind.LOCAL_ACCESS, path, name,
                    null));
        }
    }

    /**
     * Returns every row of the given kind in cursor order, or an empty list when none match. The
     * finally block closes the cursor even if reading a row throws.
     */
    public List<Access> getEntriesByType(ProviderKind kind) {
        List<Access> accesses = new ArrayList<>();
        Cursor c = getDatabase().query(true, "quick_access", null,
                columnNames[0] + "=?", new String[]{"" + kind.code},
                null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) do {
                    String path = c.getString(1);
                    String name = c.getString(2);
                    String data = c.getString(3);
                    accesses.add(new Access(kind, path, name, data));
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }
        return accesses;
    }

    /**
     * True when at least one row has this kind and an equal path ignoring case; for example,
     * '/Storage/A' matches a stored '/storage/a'.
     */
    public boolean containsPath(ProviderKind kind, String path) {
        boolean existed = false;
        Cursor c = getDatabase().query(true, "quick_access", null,
                columnNames[0] + "=? and " + columnNames[1] + "=? COLLATE NOCASE",
                new String[]{"" + kind.code, path}, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) existed = true;
            } finally {
                c.close();
            }
        }
        return existed;
    }

    /**
     * Matches when either the path or the name equals a stored value ignoring case.
     * addStorageRoots uses it to skip a root whose path or label is already present.
     */
    public boolean containsPathOrName(ProviderKind kind, String path,
                                      String name) {
        boolean existed = false;
        Cursor c = getDatabase().query(true, "quick_access", null,
                columnNames[0] + "=? and (" + columnNames[1] + "=? COLLATE NOCASE or "
                        + columnNames[2] + "=? COLLATE NOCASE)",
                new String[]{"" + kind.code, path, name}, null,
                null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) existed = true;
            } finally {
                c.close();
            }
        }
        return existed;
    }

    public boolean containsName(ProviderKind kind, String name) {
        boolean existed = false;
        Cursor c = getDatabase().query(true, "quick_access", null,
                columnNames[0] + "=? and " + columnNames[2] + "=? COLLATE NOCASE",
                new String[]{"" + kind.code, name}, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) existed = true;
            } finally {
                c.close();
            }
        }
        return existed;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert narrowed to int. insert gives -1 when the row
     * cannot be added, for example when the same kind and path are already stored.
     */
    public int addEntry(Access access) {
        ContentValues cv = new ContentValues();
        cv.put(columnNames[0], access.getKind().code);
        cv.put(columnNames[1], access.getPath());
        cv.put(columnNames[2], access.getName());
        cv.put(columnNames[3], access.getData());
        return (int) getDatabase().insert("quick_access", null, cv);
    }

    /**
     * Changes only the name, on the row with the same kind and path. The path comparison here is
     * case-sensitive, unlike the contains checks, and nothing changes if no row matches.
     */
    public void updateName(Access access) {
        ContentValues cv = new ContentValues();
        cv.put(columnNames[2], access.getName()); //name
        getDatabase().update("quick_access", cv,
                columnNames[0] + "=? and " + columnNames[1] + "=?",
                new String[]{"" + access.getKind().code, access.getPath()});
    }

    /**
     * Deletes by exact, case-sensitive kind and path; a path that differs only in case removes
     * nothing.
     */
    public void removeEntry(ProviderKind kind, String path) {
        getDatabase().delete("quick_access",
                columnNames[0] + "=? and " + columnNames[1] + "=?",
                new String[]{"" + kind.code, path});
    }

}
