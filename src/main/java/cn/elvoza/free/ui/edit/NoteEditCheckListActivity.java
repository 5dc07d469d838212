/*
 * Edits a checklist entry of a note, stored as a JSON array of {"text", "checked"} objects and
 * shown as one CheckListItem per element. onCreate reads the "NoteId" and "dataId" extras, colors
 * the screen from the note, and builds the rows. All rows share one OnTextViewChangeHandler, which
 * appends a row on Enter and removes an emptied row on delete. The font selector and the saved
 * entry share the fontSize field. onPause writes the rows back: it updates the stored entry, or
 * inserts a new one and keeps its id so that later pauses update it.
 */
package cn.elvoza.free.ui.edit;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemBean;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.util.NotesBackgroudUtil;
import cn.elvoza.free.util.NotesFontUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteEditCheckListActivity extends Activity {

	View headerView;

	View noteEditor;

	LinearLayout list;

	OnTextViewChangeHandler handler;

	Button finishBtn;

	/**
	 * Id of the parent note, used for the background lookup and for new entries; -1 when the
	 * intent has no "NoteId" extra.
	 */
	long noteId;

	/**
	 * -1 means nothing is stored yet; onPause sets it to the inserted row's id.
	 */
	long dataId;

	/**
	 * The loaded entry, or the one created on the first save; later updates reuse it.
	 */
	NoteItemDataBean bean;
	
	LinearLayout fontSizeSelector;

	FrameLayout font_normal;
	FrameLayout font_medium;
	FrameLayout font_large;
	FrameLayout font_super;

	/**
	 * Index into NotesFontUtil.TextFontSize, applied to every row and saved with the entry.
	 */
	int fontSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_edit_checklist);

		// The extra keys differ in case ("NoteId", "dataId"), so callers must use exactly these
		// spellings.
		noteId = getIntent().getLongExtra("NoteId", -1L);
		dataId = getIntent().getLongExtra("dataId", -1L);
		initResources();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.note_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_change_fontSize) {
			startSelectFont();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initResources() {
		headerView = findViewById(R.id.note_edit_header);

		noteEditor = findViewById(R.id.note_edit_body);

		list = (LinearLayout) findViewById(R.id.note_edit_body_editlist);

		handler = new OnTextViewChangeHandler();

		finishBtn = (Button) findViewById(R.id.note_edit_header_finish_btn);
		finishBtn.setOnClickListener(new OnFinishBtnClicked());

		fontSizeSelector = (LinearLayout) findViewById(R.id.font_size_selector);
		font_normal = (FrameLayout) findViewById(R.id.ll_font_normal);
		font_normal.setOnClickListener(new OnFontNormalClicked());

		font_medium = (FrameLayout) findViewById(R.id.ll_font_medium);
		font_medium.setOnClickListener(new OnFontMediumClicked());

		font_large = (FrameLayout) findViewById(R.id.ll_font_large);
		font_large.setOnClickListener(new OnFontLargeClicked());

		font_super = (FrameLayout) findViewById(R.id.ll_font_super);
		font_super.setOnClickListener(new OnFontSuperClicked());

		// Normal size by default; replaced by the stored size when an existing entry loads.
		fontSize = NotesFontUtil.TextFontNormal;

		// The parent note is read only for its background color; if no note matches, the layout's
		// default backgrounds stay.
		String bgcSelection = "_id = " + noteId;
		Cursor bgCursor = getContentResolver().query(
				Constants.URI.CONTENT_NOTE_URI, NoteItemBean.PROJECTION,
				bgcSelection, null, null);
		if (bgCursor.moveToFirst()) {
			NoteItemBean bean = new NoteItemBean(bgCursor);
			setBackgroundColor(bean.getBgColorId());
		}
		bgCursor.close();

		if (dataId != -1) {
			String selection = "_id = " + dataId;
			Cursor cursor = getContentResolver().query(
					Constants.URI.CONTENT_DATA_URI,
					NoteItemDataBean.PROJECTION, selection, null, "");
			cursor.moveToFirst();
			bean = new NoteItemDataBean(cursor);
			cursor.close();
			fontSize = bean.getFontSize();
			try {
				// For example, [{"text":"milk","checked":true},{"text":"bread","checked":false}]
				// gives two rows with indexes 0 and 1, and only the first is ticked.
				JSONArray array = new JSONArray(bean.getContent());

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					CheckListItem item = new CheckListItem(this, obj
							.getString("text"), obj.getBoolean("checked"));
					item.getEditText().setOnTextViewChangeListener(handler);
					item.setFontSize(fontSize);
					item.setIndex(i);
					list.addView(item);
				}
				// Focus starts on the first row.
				list.getChildAt(0).requestFocus();
			} catch (JSONException e) {
				// Content that fails to parse ends with one blank row added; rows added before the
				// failure stay in place.
				createNewItem(0);
			}
		} else {
			createNewItem(0);
		}
	}
	
	/**
	 * colorId indexes three parallel tables, one each for the header, the body and the finish
	 * button.
	 */
	private void setBackgroundColor(int colorId){
		headerView.setBackgroundResource(NotesBackgroudUtil.NoteEditBackgroud.EditTitle[colorId]);

		noteEditor.setBackgroundResource(NotesBackgroudUtil.NoteEditBackgroud.EditBody[colorId]);

		finishBtn.setBackgroundResource(NotesBackgroudUtil.NoteEditBackgroud.ViewBtnOk[colorId]);
	}

	/**
	 * Adds a blank, unchecked row at the end and focuses it. Callers pass the current child count
	 * so that the index matches the position.
	 */
	private void createNewItem(int index) {
		CheckListItem item = new CheckListItem(this, "", false);
		item.getEditText().setOnTextViewChangeListener(handler);
		item.setFontSize(fontSize);
		item.setIndex(index);
		list.addView(item);
		item.getEditText().requestFocus();
	}

	/**
	 * Used for Enter. The new row starts blank and takes the given text only when that text is
	 * neither null nor empty.
	 */
	private void createNewItem(int index, String text) {
		CheckListItem item = new CheckListItem(this, "", false);
		item.getEditText().setOnTextViewChangeListener(handler);
		item.setFontSize(fontSize);
		item.setIndex(index);
		list.addView(item);
		if (text != null && !"".equals(text))
			item.getEditText().setText(text);
		item.getEditText().requestFocus();
	}
	
	private void startSelectFont(){
		fontSizeSelector.setVisibility(View.VISIBLE);
	}

	private class OnTextViewChangeHandler implements NoteEditText.OnTextViewChangeListener {

		@Override
		public void onEditTextDelete(NoteEditText view, int index, String text) {
			// A row is removed only when delete is pressed on it while it is already empty. The
			// index set by setIndex serves as its child position.
			if ("".equals(text)) {
				list.removeViewAt(index);
				// 重新设置 索引

				for (int i = 0; i < list.getChildCount(); i++) {
					CheckListItem item = (CheckListItem) list.getChildAt(i);
					item.setIndex(i);
				}

				// Focus moves to the last remaining row, not to the neighbour of the removed one.
				list.getChildAt(list.getChildCount() - 1).requestFocus();
			}
		}

		@Override
		public void onEditTextEnter(NoteEditText view, int index, String text) {
			// The new row always goes at the end, whichever row Enter was pressed in.
			createNewItem(list.getChildCount(), text);
		}

		@Override
		public void onTextChange(NoteEditText view, int index, boolean hasText) {
		}
	}

	private class OnFinishBtnClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Finishing runs onPause, which is where the checklist is saved.
			NoteEditCheckListActivity.this.finish();
		}

	}
	
	/**
	 * Sets the shared size first, so that rows created later and the next save use it too.
	 */
	private void applyFontSize(int fontId){
		fontSize = fontId;
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckListItem item = (CheckListItem) list.getChildAt(i);
			item.setFontSize(fontSize);
		}
	}
	
	private class OnFontNormalClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Hides the selector and then applies the chosen size. The medium, large and super
			// handlers below do the same with their own sizes.
			fontSizeSelector.setVisibility(View.GONE);
			applyFontSize(NotesFontUtil.TextFontNormal);
		}
	}

	private class OnFontMediumClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fontSizeSelector.setVisibility(View.GONE);
			applyFontSize(NotesFontUtil.TextFontMedium);
		}
	}

	private class OnFontLargeClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fontSizeSelector.setVisibility(View.GONE);
			applyFontSize(NotesFontUtil.TextFontLarge);
		}
	}

	private class OnFontSuperClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fontSizeSelector.setVisibility(View.GONE);
			applyFontSize(NotesFontUtil.TextFontSuper);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		int childCount = list.getChildCount();

		// A new checklist left with only one empty row is not saved, so no entry is created.
		if (dataId == -1 && childCount == 1
				&& "".equals(((CheckListItem) list.getChildAt(0)).getEditText().getText().toString())) {
			// 不做数据处理，中途退出则不添加待办
			return;
		}

		JSONArray content = new JSONArray();

		// Each row becomes {"checked": boolean, "text": its text}, in list order.
		for (int i = 0; i < childCount; i++) {			
			CheckListItem item = (CheckListItem) list.getChildAt(i);
					
			JSONObject data = new JSONObject();
			try {
				data.put("checked", item.getCheckBox().isChecked());
				data.put("text", item.getEditText().getText());				
				content.put(data);
				
			} catch (JSONException e) {
				bean.setContent("");
			}
		}
		// An entry that already exists is updated in place by its id.
		if (dataId != -1) {
			bean.setContent(content.toString());
			bean.setModifiedDate(new Date().getTime());

			bean.setFontSize(fontSize);
			String where = "_id = " + bean.getId();
			getContentResolver().update(Constants.URI.CONTENT_DATA_URI,
					bean.getContentValues(), where, null);
		} else {
			bean = new NoteItemDataBean();
			// Type 2 marks a checklist entry; the plain-text editor saves type 1.
			bean.setDataType(2);
			bean.setNoteId(noteId);
			bean.setContent(content.toString());
			bean.setModifiedDate(new Date().getTime());

			bean.setFontSize(fontSize);
			// From here on the entry exists, so later pauses update it.
			dataId = ContentUris.parseId(getContentResolver().insert(
					Constants.URI.CONTENT_DATA_URI, bean.getContentValues()));
			// Keeps the bean's id in step with dataId, so that the next pause can use it in the
			// update where clause.
			bean.setId(dataId);
		}		
	}

}
