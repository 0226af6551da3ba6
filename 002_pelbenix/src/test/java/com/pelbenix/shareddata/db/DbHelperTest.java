/*
 * Checks under Robolectric that the helper creates its database at the app's database path, with
 * exactly the listed tables and indexes. It also checks that a repeated session, or a repeated
 * prop with the same name and category, is rejected with a constraint error. Opening with an older
 * stored version then gives empty tables and the same schema. The private schema() query supplies
 * the sorted object names that both schema checks compare against SCHEMA.
 */
package com.pelbenix.shareddata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * Kept in name order because schema() sorts by name; any table or index added to or renamed in
     * the helper must be changed here too, or both schema checks fail.
     */
    private static final List<String> SCHEMA = List.of("data", "data_cat_idx", "data_session_idx", "data_shared_idx",
            "props", "props_cat_idx", "props_name_cat_idx", "props_name_idx", "sessions", "sessions_session_idx");

    @Test
    public void schemaUniqueIndexesAndUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        DbHelper helper = new DbHelper(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(context.getDatabasePath(DbHelper.DATABASE_NAME).getPath(), db.getPath());
        assertEquals(SCHEMA, schema(db));

        db.insertOrThrow(DbHelper.SESSION_TABLE, null, row(DbHelper.COL_SESSION, "s1"));
        assertDuplicate(db, DbHelper.SESSION_TABLE, row(DbHelper.COL_SESSION, "s1"));
        ContentValues prop = row(DbHelper.COL_NAME, "wheel");
        prop.put(DbHelper.COL_CATEGORY, "bike");
        prop.put(DbHelper.COL_DATA, "2.1");
        db.insertOrThrow(DbHelper.PROP_TABLE, null, prop);
        assertDuplicate(db, DbHelper.PROP_TABLE, prop);
        // The same name, category and data were just rejected, but changing only the category to
        // car inserts fine, so name and category are unique together and name alone is not.
        prop.put(DbHelper.COL_CATEGORY, "car");
        db.insertOrThrow(DbHelper.PROP_TABLE, null, prop);

        // An older stored version makes the next open run onUpgrade, which empties and rebuilds.
        db.setVersion(DbHelper.DATABASE_VERSION - 1);
        // Closing first makes the next helper open the file again and read the lowered version.
        helper.close();
        db = new DbHelper(context, null).getWritableDatabase();
        assertEquals(DbHelper.DATABASE_VERSION, db.getVersion());
        assertEquals(SCHEMA, schema(db));
        // Both tables had rows before the reopen, so zero counts show the upgrade dropped the old
        // data rather than keeping it.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, DbHelper.SESSION_TABLE));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, DbHelper.PROP_TABLE));
        db.close();
    }

    private static ContentValues row(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    /**
     * Passes only when insertOrThrow raises SQLiteConstraintException; a successful insert reaches
     * fail(), and any other exception escapes and fails the test.
     */
    private static void assertDuplicate(SQLiteDatabase db, String table, ContentValues values) {
        try {
            db.insertOrThrow(table, null, values);
            fail("duplicate row accepted in " + table);
        } catch (SQLiteConstraintException expected) {
        }
    }

    private static List<String> schema(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Leaves out SQLite's own objects and Android's android_metadata table, so only the
        // helper's tables and indexes are compared.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'index')"
                + " AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }
}
