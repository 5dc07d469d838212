/*
 * Edits a plain-text entry of a note in a single EditText. onCreate reads the "NoteId" and
 * "dataId" extras, loads any stored entry with its font size, and colors the header, body and
 * finish button from the note. The font selector hides itself and reapplies the chosen size
 * through applyFontSize. onPause saves: a null bean means nothing is stored, so a new row is
 * inserted only for non-empty text and its id is kept. Otherwise the existing row is updated with
 * the text, the modified date and the font size.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemBean;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.util.NotesBackgroudUtil;
import cn.elvoza.free.util.NotesFontUtil;

import java.util.Date;

public class NoteEditTextActivity extends Activity {

	View headerView;

	View noteEditor;
	
	EditText editor;

	Button finishBtn;

	long noteId;
	
	long dataId;

	/**
	 * Null until an entry is loaded or first inserted; onPause uses this to choose between insert
	 * and update.
	 */
	NoteItemDataBean bean;
	
	LinearLayout fontSizeSelector;
	
	FrameLayout font_normal;
	FrameLayout font_medium;
	FrameLayout font_large;
	FrameLayout font_super;
	
	/**
	 * Index into NotesFontUtil.TextFontSize; it is saved with the entry.
	 */
	int fontSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_edit_text);

		headerView = findViewById(R.id.note_edit_header);

		noteEditor = findViewById(R.id.note_edit_body);
 
		finishBtn = (Button) findViewById(R.id.note_edit_header_finish_btn);
		finishBtn.setOnClickListener(new OnFinishBtnClicked());

		editor = (EditText) findViewById(R.id.note_edit_body_editor);

		noteId = getIntent().getLongExtra("NoteId", -1L);
		
		dataId = getIntent().getLongExtra("dataId", -1L);

		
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
		
		// -1 means a new entry, so the editor starts empty with the normal size.
		if (dataId != -1) {
			String selection = "_id = " + dataId;
			Cursor cursor = getContentResolver().query(
					Constants.URI.CONTENT_DATA_URI,
					NoteItemDataBean.PROJECTION, selection, null, "");
			cursor.moveToFirst();
			bean = new NoteItemDataBean(cursor);
			cursor.close();
			editor.setText(bean.getContent());
			fontSize = bean.getFontSize();
			// The stored size is applied to the editor here. For a new entry only the field is
			// set, and the layout's own appearance applies.
			editor.setTextAppearance(this, NotesFontUtil.TextFontSize[fontSize]);
		}
		
		// The note is read only for its background color; if no note matches, the layout's
		// defaults stay.
		String bgcSelection = "_id = " + noteId;
		Cursor bgCursor = getContentResolver().query(
				Constants.URI.CONTENT_NOTE_URI, NoteItemBean.PROJECTION,
				bgcSelection, null, null);
		if (bgCursor.moveToFirst()) {
			NoteItemBean bean = new NoteItemBean(bgCursor);
			setBackgroundColor(bean.getBgColorId());
		}
		bgCursor.close();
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
	
	private void startSelectFont(){
		fontSizeSelector.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores the size for the next save and restyles the editor at once.
	 */
	private void applyFontSize(int fontId){
		fontSize = fontId;
		editor.setTextAppearance(this, NotesFontUtil.TextFontSize[fontSize]);				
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

	@Override
	protected void onPause() {
		super.onPause();
		String txt = editor.getText().toString();

		if (bean == null) {
			// A new entry left empty is not stored at all.
			if (!"".equals(txt)) {
				// 中途新增数据
				bean = new NoteItemDataBean();
				bean.setNoteId(noteId);
				// Type 1 marks plain text; the checklist editor uses type 2.
				bean.setDataType(1);
				bean.setContent(txt);
				bean.setCreatedDate(new Date().getTime());
				bean.setModifiedDate(new Date().getTime());
				
				bean.setFontSize(fontSize);
				// The new row's id is kept, so later pauses update this row.
				bean.setId(ContentUris.parseId(getContentResolver().insert(
						Constants.URI.CONTENT_DATA_URI, bean.getContentValues())));
			}
		} else {
			// 执行更新操作
			bean.setContent(txt);
			// An existing entry is overwritten even when its text is now empty.
			bean.setModifiedDate(new Date().getTime());
			
			bean.setFontSize(fontSize);
			String where = "_id = " + bean.getId();
			getContentResolver().update(Constants.URI.CONTENT_DATA_URI,
					bean.getContentValues(), where, null);
		}
	}

	private class OnFinishBtnClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Finishing runs onPause, which saves the text.
			NoteEditTextActivity.this.finish();
		}

	}
	
	private class OnFontNormalClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Hides the selector and then applies the size. The other three size handlers do the
			// same.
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
}
