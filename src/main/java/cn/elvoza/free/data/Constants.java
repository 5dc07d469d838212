/*
 * Builds the content URIs for NotesProvider's note, data and alarm tables, all under the one
 * authority, so callers and the provider's matcher agree on paths.
 */
package cn.elvoza.free.data;

import android.net.Uri;

/**
 * Addresses of the app's ContentProvider, one URI a table.
 */
public class Constants {

	public static final String AUTHORITY = "cn.elvoza.free.provider";

	public static class URI {
		public static final Uri CONTENT_NOTE_URI = Uri.parse("content://" + AUTHORITY + "/note");
		public static final Uri CONTENT_DATA_URI = Uri.parse("content://" + AUTHORITY + "/data");
		public static final Uri CONTENT_Alarm_URI = Uri.parse("content://" + AUTHORITY + "/alarm");
	}
}
