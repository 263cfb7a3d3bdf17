package com.peldaro.android.safe.Ranger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peldaro.android.safe.RangerTablet.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's database: a history table and a bookmark table of URL, title and timestamp. History
 * timestamps are in milliseconds.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ranger.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_HISTORY = "history";
	private static final String TABLE_BOOKMARK = "bookmark";
	private static final String COL_URL = "url";
	private static final String COL_TITLE = "title";
	private static final String COL_TIMESTAMP = "timestamp";
	private static final String[] COLUMNS = { COL_URL, COL_TITLE, COL_TIMESTAMP };
	private static final String NEWEST_FIRST = COL_TIMESTAMP + " DESC, _id DESC";

	public enum DBError {
		DB_ERROR_NONE,
		DB_ERROR_FAILED
	}

	private Context mContext;

	public DatabaseHelper(Context context) throws IOException {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : new String[] { TABLE_HISTORY, TABLE_BOOKMARK }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_URL + " TEXT NOT NULL, " + COL_TITLE + " TEXT, " + COL_TIMESTAMP + " INTEGER)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static ContentValues toValues(URLRecord item) {
		ContentValues values = new ContentValues();
		values.put(COL_URL, item.getURL());
		values.put(COL_TITLE, item.getTitle());
		values.put(COL_TIMESTAMP, item.getTimestamp());
		return values;
	}

	private static DBError result(boolean ok) {
		return ok ? DBError.DB_ERROR_NONE : DBError.DB_ERROR_FAILED;
	}

	public DBError addHistoryItem(URLRecord item) {
		return result(getWritableDatabase().insert(TABLE_HISTORY, null, toValues(item)) != -1);
	}

	public DBError removeHistoryItem(URLRecord item) {
		getWritableDatabase().delete(TABLE_HISTORY, COL_URL + " = ? AND " + COL_TIMESTAMP + " = ?",
				new String[] { item.getURL(), String.valueOf(item.getTimestamp()) });
		return DBError.DB_ERROR_NONE;
	}

	/**
	 * Updates the row of the same URL, else inserts one.
	 */
	public DBError addOrUpdateBookmarkItem(URLRecord item) {
		SQLiteDatabase db = getWritableDatabase();
		if (db.update(TABLE_BOOKMARK, toValues(item), COL_URL + " = ?", new String[] { item.getURL() }) > 0)
			return DBError.DB_ERROR_NONE;
		return result(db.insert(TABLE_BOOKMARK, null, toValues(item)) != -1);
	}

	public DBError removeBookmarkItem(URLRecord item) {
		getWritableDatabase().delete(TABLE_BOOKMARK, COL_URL + " = ?", new String[] { item.getURL() });
		return DBError.DB_ERROR_NONE;
	}

	private void readRecords(ArrayList<URLRecord> list, Cursor cursor) {
		while (cursor.moveToNext())
			list.add(new URLRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
		cursor.close();
	}

	/**
	 * Replaces the list's content with at most max history items, newest first.
	 */
	public void getHistoryItems(ArrayList<URLRecord> list, int max) {
		list.clear();
		readRecords(list, getReadableDatabase().query(TABLE_HISTORY, COLUMNS, null, null, null, null,
				NEWEST_FIRST, String.valueOf(max)));
	}

	/**
	 * Replaces the list's content with the bookmarks, newest first.
	 */
	public void getBookmarkItems(ArrayList<URLRecord> list) {
		list.clear();
		readRecords(list, getReadableDatabase().query(TABLE_BOOKMARK, COLUMNS, null, null, null, null,
				NEWEST_FIRST));
	}

	/**
	 * The distinct days with history, as yyyy-MM-dd in local time, newest first.
	 */
	public void getHistoryDates(ArrayList<String> dates) {
		SimpleDateFormat format = new SimpleDateFormat(HistoryDateList.HISTORY_DATE_FORMAT, Locale.ENGLISH);
		Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, new String[] { COL_TIMESTAMP }, null, null,
				null, null, NEWEST_FIRST);
		while (cursor.moveToNext()) {
			String day = format.format(new Date(cursor.getLong(0)));
			if (!dates.contains(day))
				dates.add(day);
		}
		cursor.close();
	}

	/**
	 * The pages of one group of HistoryDateList, newest first: those of the day starting at day
	 * (local midnight, in milliseconds), and for the Last week label those of every older day too.
	 */
	public void getHistoryDates(ArrayList<URLRecord> records, long day, String label) {
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(day);
		end.add(Calendar.DAY_OF_MONTH, 1);
		long start = mContext.getString(R.string.set_last_week).equals(label) ? Long.MIN_VALUE : day;
		readRecords(records, getReadableDatabase().query(TABLE_HISTORY, COLUMNS,
				COL_TIMESTAMP + " >= ? AND " + COL_TIMESTAMP + " < ?",
				new String[] { String.valueOf(start), String.valueOf(end.getTimeInMillis()) }, null, null,
				NEWEST_FIRST));
	}
}
