/*
 * Converts a note-table row to a bean and back for the provider. The cursor constructor reads a
 * PROJECTION row, including a subquery count of the row's children, and getContentValues returns
 * the writable columns for insert or update. The cursor constructor also derives list-position
 * flags from the neighbouring row, and NotesListAdapter passes them with the bean to
 * ListItemView.bind. NotesViewActivity loads one bean by _id, changes it through the setters and
 * writes it back whole.
 */
package cn.elvoza.free.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * One row of the note table: a note (type 1) or a folder (type 2).
 */
public class NoteItemBean {

	/**
	 * Positions in PROJECTION, because reads go by index; reordering PROJECTION without changing
	 * these would read the wrong columns.
	 */
	private static final int ID_COLUMN = 0;
	private static final int TITLE_COLUMN = 1;
	private static final int TYPE_COLUMN = 2;
	private static final int LEVEL_COLUMN = 3;
	private static final int PARENT_ID_COLUMN = 4;
	private static final int MODIFIED_DATE_COLUMN = 5;
	private static final int BG_COLOR_ID_COLUMN = 6;
	private static final int NOTES_COUNT_COLUMN = 7;

	/**
	 * NOTE表的Projection数组; the last column counts the notes inside a folder.
	 */
	public static final String[] PROJECTION = {
		"_id",
		"title",
		"type",
		"level",
		"parent_id",
		"modified_date",
		"bg_color_id",
		"(SELECT COUNT(*) FROM note AS child WHERE child.parent_id = note._id) AS notes_count"
	};

	private long id;
	private String title;
	private int type;
	private int level;
	private long parentId;
	private long modifiedDate;
	private int bgColorId;
	private int notesCount;

	/**
	 * Set only by the cursor constructor and only from the row's position; a bean built with the
	 * no-argument constructor keeps them all false.
	 */
	private boolean isFirstItem;
	private boolean isLastItem;
	private boolean isOnlyOneItem;
	private boolean isOneNoteFollowingFolder;
	private boolean isMultiNotesFollowingFolder;

	/**
	 * A new note at the root, modified now.
	 */
	public NoteItemBean() {
		this.type = 1;
		this.level = 1;
		this.parentId = -1;
		this.modifiedDate = new Date().getTime();
	}

	/**
	 * Reads the current row of a PROJECTION query; the list flags come from the row's place in
	 * the cursor, where folders sort before notes.
	 */
	public NoteItemBean(Cursor cursor) {
		this.id = cursor.getLong(ID_COLUMN);
		this.title = cursor.getString(TITLE_COLUMN);
		this.type = cursor.getInt(TYPE_COLUMN);
		this.level = cursor.getInt(LEVEL_COLUMN);
		this.parentId = cursor.getLong(PARENT_ID_COLUMN);
		this.modifiedDate = cursor.getLong(MODIFIED_DATE_COLUMN);
		this.bgColorId = cursor.getInt(BG_COLOR_ID_COLUMN);
		this.notesCount = cursor.getInt(NOTES_COUNT_COLUMN);

		// Looks one row back to see whether a folder comes before this row, then returns the
		// cursor to its original position so the adapter's own position is kept; at position 0
		// there is nothing to check.
		int position = cursor.getPosition();
		int count = cursor.getCount();
		boolean followsFolder = position > 0 && cursor.moveToPrevious()
				&& cursor.getInt(TYPE_COLUMN) == 2;
		cursor.moveToPosition(position);

		this.isFirstItem = position == 0;
		this.isLastItem = position == count - 1;
		this.isOnlyOneItem = count == 1;
		// With rows folder, note, note, the middle note follows a folder but is not last, so it is
		// a multi note; with rows folder, note, the note is last, so it is the one note.
		this.isOneNoteFollowingFolder = followsFolder && isLastItem;
		this.isMultiNotesFollowingFolder = followsFolder && !isLastItem;
	}

	/**
	 * 设定用于保存到db中的内容; without _id, so an insert gets a new one.
	 */
	public ContentValues getContentValues() {
		// notes_count is left out because it is a subquery, not a stored column.
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("type", type);
		values.put("level", level);
		values.put("parent_id", parentId);
		values.put("modified_date", modifiedDate);
		values.put("bg_color_id", bgColorId);
		return values;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public int getBgColorId() {
		return bgColorId;
	}

	public void setBgColorId(int bgColorId) {
		this.bgColorId = bgColorId;
	}

	public int getNotesCount() {
		return notesCount;
	}

	public boolean isFirstItem() {
		return isFirstItem;
	}

	public boolean isLastItem() {
		return isLastItem;
	}

	public boolean isOnlyOneItem() {
		return isOnlyOneItem;
	}

	public boolean isOneNoteFollowingFolder() {
		return isOneNoteFollowingFolder;
	}

	public boolean isMultiNotesFollowingFolder() {
		return isMultiNotesFollowingFolder;
	}
}
