/*
 * Renders one row of a notes list from a NoteItemBean. bind fills the title, a clock icon and a
 * relative modified time, then setBackground picks a drawable. Type 2 rows are folders showing
 * their note count, and every other type is drawn as a note. For notes, bind queries the alarm
 * provider to decide whether the clock shows. getDataBean returns the last bound bean so callers
 * can map a row back to its data.
 */
package cn.elvoza.free.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemBean;
import cn.elvoza.free.ui.alarm.AlarmItemBean;
import cn.elvoza.free.util.NotesBackgroudUtil;

/**
 * A item view bridge between list and database.
 * 
 */
public class ListItemView extends LinearLayout {
	/**
	 * Null until bind is first called.
	 */
	private NoteItemBean mItemData;
	private ImageView mAlert;
	private TextView mTitle;
	private TextView mTime;
	private TextView mCallName;
	private CheckBox mCheckBox;


	public ListItemView(Context context) {
		super(context);

		inflate(context, R.layout.note_item, this);
		mAlert = (ImageView) findViewById(R.id.iv_alert_icon);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTime = (TextView) findViewById(R.id.tv_time);
		mCallName = (TextView) findViewById(R.id.tv_name);
		mCheckBox = (CheckBox) findViewById(android.R.id.checkbox);
	}

	/**
	 *  bind the list item with database content
	 *  
	 *  @param context
	 *  @param data - NoteItemBean of item
	 */
	public void bind(Context context, NoteItemBean data) {
		mCheckBox.setVisibility(View.GONE);    // not used

		mItemData = data;
		mCallName.setVisibility(View.GONE);    // not used
		mTitle.setTextAppearance(context, R.style.TitlePrimary);

		if (data.getType() == 2) {    // folder-type item
			// The note count is appended, so a folder titled Work holding 3 notes shows Work(3).
			mTitle.setText(data.getTitle() + "(" + data.getNotesCount() + ")");
			mAlert.setVisibility(View.GONE);

		} else {    // note-type item
			mTitle.setText(data.getTitle());

			long noteId = data.getId();
			// A note counts as having an alarm when the alarm provider has any row whose _id
			// equals the note id. The cursor is closed once that is checked.
			String where = "_id = " + noteId;
			Cursor cursor = context.getContentResolver().query(
					Constants.URI.CONTENT_Alarm_URI,
					AlarmItemBean.PROJECTION, where, null, null);
			if  (cursor.moveToFirst()) {
				mAlert.setImageResource(R.drawable.clock);
				mAlert.setVisibility(View.VISIBLE);
			} else {
				mAlert.setVisibility(View.GONE);
			}
			cursor.close();
		}

		// Shown relative to now, so a note modified an hour ago reads as 1 hour ago.
		mTime.setText(DateUtils.getRelativeTimeSpanString(data.getModifiedDate()));

		setBackground(data);
	}

	/**
	*  set background by item position and color: single item, first item, 
	*  last item or normal item; folders use the folder background.
	*  
	*/
	private void setBackground(NoteItemBean data) {
		// The colour id indexes every background array, so it must lie within their bounds.
		int id = data.getBgColorId();

		if (data.getType() == 1) { 
			// Order matters: single cases are tested first, then last, then first. An item flagged
			// both last and first therefore gets the last-item shape.
			if (data.isOnlyOneItem() || data.isOneNoteFollowingFolder()) {
				setBackgroundResource(NotesBackgroudUtil.NoteListBackgroud.SingleItem[id]);

			} else if (data.isLastItem()) {
				setBackgroundResource(NotesBackgroudUtil.NoteListBackgroud.LastItem[id]);

			} else if (data.isFirstItem() || data.isMultiNotesFollowingFolder()) {
				setBackgroundResource(NotesBackgroudUtil.NoteListBackgroud.FirstItem[id]);

			} else {
				setBackgroundResource(NotesBackgroudUtil.NoteListBackgroud.NormalItem[id]);
			}

		} else {
			// Any type other than 1, folders included, gets the one folder background whatever its
			// colour id.
			setBackgroundResource(R.drawable.list_folder);
		}
	}

	public NoteItemBean getDataBean() {
		return mItemData;
	}
}
