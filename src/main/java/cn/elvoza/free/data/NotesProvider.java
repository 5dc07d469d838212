/*
 * Maps each content URI to one SQLite table of notes.db and runs query, insert, update and delete
 * on it as given, notifying the URI after each write. Each query registers the same URI on the
 * cursor it returns, so cursors opened on a URI learn of writes made through that URI.
 */
package cn.elvoza.free.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the note, data and alarm tables behind Constants.URI. Selections and orders are run as
 * the callers give them.
 */
public class NotesProvider extends ContentProvider {

	/**
	 * The position of each name is its UriMatcher code, so table() turns a match straight back
	 * into a table name.
	 */
	private static final String[] TABLES = { "note", "data", "alarm" };

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// note matches 0, data 1 and alarm 2; only the bare path is registered, so a URI with
			// an id appended, such as .../note/5, is refused.
			MATCHER.addURI(Constants.AUTHORITY, TABLES[i], i);
		}
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Any URI other than the three registered ones throws IllegalArgumentException instead of
	 * naming a table.
	 */
	private String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
				selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the URI it was queried on, so notifyChange on that URI after a write
		// marks the cursor as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// SQLite returns -1 when the row is not inserted, and that -1 then ends the returned URI.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Each table gets a directory type, such as vnd.android.cursor.dir/vnd.elvoza.note.
		return "vnd.android.cursor.dir/vnd.elvoza." + table(uri);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1 of notes.db; onCreate runs only when the database does not yet exist.
			super(context, "notes.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// note: type 1 note, 2 folder; level 1 root, 2 in a folder; parent_id -1 at the root
			db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
					+ " type INTEGER NOT NULL DEFAULT 1, level INTEGER NOT NULL DEFAULT 1,"
					+ " parent_id INTEGER NOT NULL DEFAULT -1, modified_date INTEGER,"
					+ " bg_color_id INTEGER NOT NULL DEFAULT 0)");
			// data_type: 1 text, 2 checklist, 3 image, 4 voice
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER,"
					+ " data_type INTEGER, content TEXT, font_size INTEGER NOT NULL DEFAULT 0,"
					+ " created_date INTEGER, modified_date INTEGER, locale TEXT)");
			// _id is the note's _id; created_date holds the ringtone URI
			db.execSQL("CREATE TABLE alarm (_id INTEGER PRIMARY KEY, title TEXT,"
					+ " date_time INTEGER, created_date TEXT, type INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
