package cn.elvoza.free;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.elvoza.free.data.Constants;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: writes and counts rows through the app's own ContentProvider.
 */
public class Store {

	public static long note(String title, int type, long parentId, long modified) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("type", type);
		values.put("level", parentId == -1 ? 1 : 2);
		values.put("parent_id", parentId);
		values.put("modified_date", modified);
		return insert(Constants.URI.CONTENT_NOTE_URI, values);
	}

	public static long item(long noteId, int dataType, String content) {
		ContentValues values = new ContentValues();
		values.put("note_id", noteId);
		values.put("data_type", dataType);
		values.put("content", content);
		values.put("created_date", System.currentTimeMillis());
		return insert(Constants.URI.CONTENT_DATA_URI, values);
	}

	/** An alarm row: the alarm's _id is its note's _id. */
	public static long alarm(long noteId, long time) {
		ContentValues values = new ContentValues();
		values.put("_id", noteId);
		values.put("title", "a");
		values.put("date_time", time);
		values.put("created_date", "content://ring");
		return insert(Constants.URI.CONTENT_Alarm_URI, values);
	}

	/** An empty file in the device's own storage, so that nothing is written outside the build. */
	public static File file(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix, RuntimeEnvironment.getApplication().getFilesDir());
	}

	private static long insert(Uri uri, ContentValues values) {
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(uri, values));
	}

	public static int count(Uri uri, String selection) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * The first row's value of one column, or null without a row.
	 */
	public static String value(Uri uri, String column, String selection) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { column }, selection, null, null);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}
}
