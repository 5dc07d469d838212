/*
 * Converts a data-table row, one item of a note, to a bean and back in the same way as the note
 * bean: a PROJECTION-ordered cursor comes in and ContentValues without _id go out. Image and voice
 * items store only JSON in content, naming files in the app folder. deleteFiles removes those
 * files, and NotesViewActivity's delete-all runs it on each row before it deletes the rows.
 */
package cn.elvoza.free.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the data table: an item of a note. data_type 1 text, 2 checklist, 3 image, 4 voice.
 */
public class NoteItemDataBean {

	/**
	 * Positions in PROJECTION; the cursor constructor reads by index, so both lists must keep the
	 * same order.
	 */
	private static final int ID_COLUMN = 0;
	private static final int NOTE_ID_COLUMN = 1;
	private static final int DATA_TYPE_COLUMN = 2;
	private static final int CONTENT_COLUMN = 3;
	private static final int FONT_SIZE_COLUMN = 4;
	private static final int CREATED_DATE_COLUMN = 5;
	private static final int MODIFIED_DATE_COLUMN = 6;
	private static final int LOCALE_COLUMN = 7;

	/**
	 * DATA表的Projection数组
	 */
	public static final String[] PROJECTION = {
		"_id",
		"note_id",
		"data_type",
		"content",
		"font_size",
		"created_date",
		"modified_date",
		"locale"
	};

	private long id;
	private long noteId;
	private int dataType;
	private String content;
	private int fontSize;
	private long createdDate;
	private long modifiedDate;
	private String locale;

	/**
	 * A new item, created now in the device's language.
	 */
	public NoteItemDataBean() {
		// modified_date starts equal to created_date, and locale holds just the language code,
		// such as en.
		this.createdDate = new Date().getTime();
		this.modifiedDate = this.createdDate;
		this.locale = Locale.getDefault().getLanguage();
	}

	/**
	 * Reads only the current row; the caller moves and closes the cursor.
	 */
	public NoteItemDataBean(Cursor cursor) {
		this.id = cursor.getLong(ID_COLUMN);
		this.noteId = cursor.getLong(NOTE_ID_COLUMN);
		this.dataType = cursor.getInt(DATA_TYPE_COLUMN);
		this.content = cursor.getString(CONTENT_COLUMN);
		this.fontSize = cursor.getInt(FONT_SIZE_COLUMN);
		this.createdDate = cursor.getLong(CREATED_DATE_COLUMN);
		this.modifiedDate = cursor.getLong(MODIFIED_DATE_COLUMN);
		this.locale = cursor.getString(LOCALE_COLUMN);
	}

	/**
	 * 设定用于保存到db中的内容; without _id, so an insert gets a new one.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("note_id", noteId);
		values.put("data_type", dataType);
		values.put("content", content);
		values.put("font_size", fontSize);
		values.put("created_date", createdDate);
		values.put("modified_date", modifiedDate);
		values.put("locale", locale);
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNoteId() {
		return noteId;
	}

	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Removes the files that an image or voice item names; the row itself stays.
	 */
	public static void deleteFiles(NoteItemDataBean bean) {
		// Type 3 content is JSON naming two files, "preview" and "image"; both are removed
		// before the row that records their paths.
		if (bean.getDataType() == 3) {
			JSONObject obj;
			try {
				String fileName = bean.getContent();

				// Both paths are read before either file is deleted, so content that is not JSON,
				// or lacks either key, deletes neither file.
				obj = new JSONObject(fileName);
				String path = obj.getString("preview");
				String filename = obj.getString("image");

				File file = new File(path);
				// A missing file is skipped, so a second call on the same item does nothing.
				if (file.exists()) {
					file.delete();
				}
				file = new File(filename);
				if (file.exists()) {
					file.delete();
				}
			} catch (JSONException e) {
				// The parse failure is only logged, and the item's row is left as it is.
				Log.e("NotesListActivity", e.getMessage(), e);
			}
		} else if (bean.getDataType() == 4) {
			String fileName;
			try {
				// Voice content keeps its file under the key voice, which is the key
				// NotesViewActivity writes when it stores a recording.
				fileName = new JSONObject(bean.getContent())
						.getString("voice");
				File file = new File(fileName);
				if (file.exists()) {
					file.delete();
				}
			} catch (JSONException e) {
				Log.e("NotesListActivity", e.getMessage(), e);
			}
		}
	}
}
