/*
 * Creates and versions the local SQLite database, which holds data records keyed by category and
 * session, one row per session, and named properties per category. SQLiteOpenHelper calls onCreate
 * on first open, which runs the CREATE_DATABASE statements in order. It calls onUpgrade when the
 * stored version is older than DATABASE_VERSION.
 */
package com.pelbenix.shareddata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelbenix.util.logging.LLog;

public class DbHelper extends SQLiteOpenHelper {
  /**
   * DATA_TABLE and COL_DATA share the name data: the first names a table and the second a column
   * present in all three tables.
   */
  public static final String DATA_TABLE = "data";
  public static final String PROP_TABLE = "props";
  public static final String COL_ID = "id";
  public static final String COL_CATEGORY = "cat";
  public static final String COL_NAME = "name";
  public static final String COL_SESSION = "session";
  public static final String COL_TIMESTAMP = "timestamp";
  public static final String COL_SHARED = "shared";
  public static final String COL_DATA = "data";
  public static final String SESSION_TABLE = "sessions";
  /**
   * Each table statement comes before the index statements on it, because CREATE INDEX needs its
   * table to exist. The unique indexes allow one sessions row per session value and one props row
   * per pair of name and category.
   */
  private static final String[] CREATE_DATABASE = new String[] {"CREATE TABLE " + DATA_TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_CATEGORY + " TEXT NOT NULL, " + COL_SESSION + " TEXT NOT NULL, " + COL_TIMESTAMP + " INTEGER DEFAULT 0, " + COL_SHARED + " INTEGER DEFAULT 0, " + COL_DATA + " TEXT NOT NULL )",
    "CREATE INDEX data_" + COL_SESSION + "_idx ON " + DATA_TABLE + " (" + COL_SESSION + ")",
    "CREATE INDEX data_" + COL_CATEGORY + "_idx ON " + DATA_TABLE + " (" + COL_CATEGORY + ")",
    "CREATE INDEX data_" + COL_SHARED + "_idx ON " + DATA_TABLE + " (" + COL_SHARED + ")",

    "CREATE TABLE " + SESSION_TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SESSION + " TEXT NOT NULL, " + COL_TIMESTAMP + " INTEGER DEFAULT 0, " + COL_DATA + " TEXT DEFAULT NULL )",
    "CREATE UNIQUE INDEX " + SESSION_TABLE + "_" + COL_SESSION + "_idx ON " + SESSION_TABLE + " (" + COL_SESSION + ")",

    "CREATE TABLE " + PROP_TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_NAME + " TEXT NOT NULL, " + COL_CATEGORY + " TEXT NOT NULL, " + COL_TIMESTAMP + " INTEGER DEFAULT 0, " + COL_DATA + " TEXT NOT NULL )",
    "CREATE INDEX " + PROP_TABLE + "_" + COL_NAME + "_idx ON " + PROP_TABLE + " (" + COL_NAME + ")",
    "CREATE UNIQUE INDEX " + PROP_TABLE + "_" + COL_NAME + "_" + COL_CATEGORY + "_idx ON " + PROP_TABLE + " (" + COL_NAME + "," + COL_CATEGORY + ")",
    "CREATE INDEX " + PROP_TABLE + "_" + COL_CATEGORY + "_idx ON " + PROP_TABLE + " (" + COL_CATEGORY + ")"
  };

  public static final String DATABASE_NAME = "sense_data.db";
  /**
   * Raising this number makes the next open run onUpgrade, which discards every stored row.
   */
  public static final int DATABASE_VERSION = 9;

  public DbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
    super(context, DATABASE_NAME, factory, DATABASE_VERSION);
  }

  // Method is called during creation of the database
  @Override
  public void onCreate(SQLiteDatabase database) {
    for (String stm: CREATE_DATABASE) {
      database.execSQL(stm);
    }
  }

  // Method is called during an upgrade of the database,
  // e.g. if you increase the database version
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion,
                         int newVersion) {
    LLog.d("Upgrading from version " + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
    // The upgrade does not migrate: all three tables are dropped whatever the old version was, and
    // onCreate rebuilds them empty. IF EXISTS keeps a drop from failing when a table is absent.
    database.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE);
    database.execSQL("DROP TABLE IF EXISTS " + SESSION_TABLE);
    database.execSQL("DROP TABLE IF EXISTS " + PROP_TABLE);
    onCreate(database);
  }
}
