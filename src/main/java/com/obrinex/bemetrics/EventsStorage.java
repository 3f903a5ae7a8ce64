/*
 * Stores event payloads grouped by block id in the events table of BeMetrics.db. Rows are written
 * one at a time through save. readBlocksIds lists up to 999 distinct block ids ordered by row id,
 * read returns the payloads of the given blocks, and delete removes their rows. read and delete
 * build an OR selection with one placeholder per id. Any schema version change drops the table and
 * its data.
 */
package com.obrinex.bemetrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance is created by BeMetrics.init.
 */
class EventsStorage extends SQLiteOpenHelper {
  private static final String TEXT_TYPE = " TEXT";
  private static final String COMMA_SEP = ",";
  /**
   * _id is the row id; blockid groups events, so one block id can appear on many rows.
   */
  public static final String SQL_CREATE_ENTRIES =
          "CREATE TABLE " + EventEntry.TABLE_NAME + " (" +
                  EventEntry._ID + " INTEGER PRIMARY KEY," +
                  EventEntry.COLUMN_NAME_BLOCK_ID + TEXT_TYPE + COMMA_SEP +
                  EventEntry.COLUMN_NAME_EVENT_DATA + TEXT_TYPE +
                  " )";

  public static final String SQL_DELETE_ENTRIES =
          "DROP TABLE IF EXISTS " + EventEntry.TABLE_NAME;
  /**
   * Changing this runs onUpgrade or onDowngrade, and both discard stored events.
   */
  private static final int DB_VERSION = 1;
  static final String TAG = "bemetrics-es";
  private static final String DB_NAME = "BeMetrics.db";

  public EventsStorage(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_ENTRIES);
  }

  /**
   * Drops and recreates the table, so every stored row is lost.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(SQL_DELETE_ENTRIES);
    onCreate(db);
  }

  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    onUpgrade(db, oldVersion, newVersion);
  }

  public void save(String id, String data) {
    insert(id, data);
  }

  private void insert(String id, String data) {
    final ContentValues values = new ContentValues();

    values.put(EventEntry.COLUMN_NAME_BLOCK_ID, id);
    values.put(EventEntry.COLUMN_NAME_EVENT_DATA, data);

    final SQLiteDatabase db = getWritableDatabase();
    db.insert(EventEntry.TABLE_NAME, null, values);
  }

  public void delete(final List<String> ids) {

    // One-element array so the lambdas below can replace the selection string.
    final String[] sel = {EventEntry.COLUMN_NAME_BLOCK_ID + "=?"};
    // Ids are bound to the placeholders in list order.
    final String[] idsArr = ids.toArray(new String[ids.size()]);

    // builds "blockid=? OR blockid=? ..." with one placeholder per id
    Observable
            .just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?")
            .filter(s ->  ids.size() > 1)
            .map(orClause -> sel[0].concat(orClause))
            .doOnNext(concatenated -> sel[0] = concatenated)
            .repeat(ids.size() - 1)
            .toList()
            .map(selections -> sel[0])
            .subscribe(concatenated -> Logger.d(TAG, concatenated))
;

    // The chain above runs synchronously on subscribe, so sel[0] is complete here. repeat(n) runs
    // the append n times: ids [a, b, c] give repeat(2) and "blockid=? OR blockid=? OR blockid=?".
    // One id leaves "blockid=?", and an empty list passes -1 to repeat, which RxJava rejects with
    // IllegalArgumentException.
    final SQLiteDatabase db = getReadableDatabase();

    db.delete(EventEntry.TABLE_NAME, sel[0], idsArr);
  }

  public List<String> read(final List<String> blocks) {
    final String[] col = {
            EventEntry.COLUMN_NAME_EVENT_DATA
    };

    // blocks must not be empty, for the same reason as in delete.
    final String[] idsArr = blocks.toArray(new String[blocks.size()]);
    final String[] sel = {EventEntry.COLUMN_NAME_BLOCK_ID + "=?"};

    // builds "blockid=? OR blockid=? ..." with one placeholder per block id
    Observable
            .just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?")
            .filter(s ->  blocks.size() > 1)
            .map(orClause -> sel[0].concat(orClause))
            .doOnNext(concatenated -> sel[0] = concatenated)
            .repeat(blocks.size() - 1)
            .toList()
            .map(selections -> sel[0])
            .subscribe(concatenated -> Logger.d(TAG, concatenated))
    ;

    final SQLiteDatabase db = getReadableDatabase();

    // No ordering is given, so rows come back in whatever order SQLite returns them.
    final Cursor cursor = db.query(EventEntry.TABLE_NAME, col, sel[0], idsArr, null, null, null);

    final List<String> list = new ArrayList<>();

    // Returns an empty list when nothing matches; the cursor is closed after its rows are copied.
    if (cursor != null) {
      if(cursor.moveToFirst()) {
        do {
          final String data =
                  cursor.getString(cursor.getColumnIndex(EventEntry.COLUMN_NAME_EVENT_DATA));
          list.add(data);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return list;
  }

  public List<String> readBlocksIds() {
    final String[] col = {
            EventEntry.COLUMN_NAME_BLOCK_ID
    };

    final SQLiteDatabase db = getReadableDatabase();

    // distinct=true merges repeated block ids. Ordering by _ID with a limit of 999 rows means at
    // most 999 ids are bound when they are passed back to read or delete.
    final Cursor cursor = db.query(true, EventEntry.TABLE_NAME, col, null,
                    null, null, null, EventEntry._ID, "999");

    final List<String> list = new LinkedList<>();

    if (cursor != null) {
      if(cursor.moveToFirst()) {
        do {
          list.add(cursor.getString(cursor.getColumnIndex(EventEntry.COLUMN_NAME_BLOCK_ID)));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return list;
  }

  /**
   * Table and column names; _ID comes from BaseColumns.
   */
  public static abstract class EventEntry implements BaseColumns {
    public static final String TABLE_NAME = "events";
    public static final String COLUMN_NAME_BLOCK_ID = "blockid";
    public static final String COLUMN_NAME_EVENT_DATA = "data";
  }
}
