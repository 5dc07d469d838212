/*
 * Shows one note through the provider: onCreate finds or inserts the note row, and onResume
 * rebuilds the header and body from the note, alarm and data rows. Text and checklist items are
 * added in editor activities that receive the note id. Images and recordings are saved here as
 * files named in JSON item content. Title and colour changes rewrite the whole note row from the
 * bean that showHeader loads, so note is set only after onResume and updateNote needs it.
 */
package cn.elvoza.free.ui.noteview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemBean;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.ui.alarm.AlarmItemBean;
import cn.elvoza.free.ui.edit.NoteEditCheckListActivity;
import cn.elvoza.free.ui.edit.NoteEditTextActivity;
import cn.elvoza.free.ui.edit.VoiceDialog;
import cn.elvoza.free.util.NotesBackgroudUtil;
import cn.elvoza.free.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one note: its header (title, modified date, alarm), its items in order and a footer to add
 * items. Extras: "NoteId" opens a stored note; without it a new note is made at "NoteLevel"
 * (1 root, 2 folder) under "ParentId".
 */
public class NotesViewActivity extends Activity {

	/**
	 * Request code that onActivityResult checks before it takes a picked image.
	 */
	private static final int REQUEST_IMAGE = 1;

	/**
	 * Longest side of an image preview, in pixels.
	 */
	private static final int PREVIEW_SIZE = 200;

	/**
	 * Colour buttons and their marks, in NotesBackgroudUtil's theme order.
	 */
	private static final int[] BG_BUTTONS = { R.id.iv_bg_yellow, R.id.iv_bg_blue,
			R.id.iv_bg_white, R.id.iv_bg_green, R.id.iv_bg_red };
	/**
	 * Index i here, in BG_BUTTONS and in the background arrays must name the same colour, because
	 * the note's bg_color_id indexes all of them.
	 */
	private static final int[] BG_MARKS = { R.id.iv_bg_yellow_select, R.id.iv_bg_blue_select,
			R.id.iv_bg_white_select, R.id.iv_bg_green_select, R.id.iv_bg_red_select };

	/**
	 * Row id of the shown note, set in onCreate and used as the key of every query here; note
	 * holds that row as last read.
	 */
	private long noteId;
	private NoteItemBean note;

	private View header;
	private View scrollView;
	private View footer;
	private View bgSelector;
	private LinearLayout body;
	private TextView titleView;
	private EditText titleEditor;
	private TextView modifiedDate;
	private ImageView alertIcon;
	private TextView alertDate;

	private OnItemDeleteListener deleteListener = new OnItemViewDeleted();

	/**
	 * Recording state between startRecording and stopRecording: recorder is null outside a
	 * recording, voiceFile is where it writes, and recordStart is the elapsed-realtime start used
	 * to time it.
	 */
	private MediaRecorder recorder;
	private File voiceFile;
	private long recordStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_view);

		header = findViewById(R.id.note_header);
		scrollView = findViewById(R.id.note_view_scrollView);
		footer = findViewById(R.id.note_footer);
		bgSelector = findViewById(R.id.note_bg_color_selector);
		body = (LinearLayout) findViewById(R.id.note_view_body);
		titleView = (TextView) findViewById(R.id.header_title_view);
		titleEditor = (EditText) findViewById(R.id.header_title_editor);
		titleEditor.setOnEditorActionListener(new OnTitleEdited());
		modifiedDate = (TextView) findViewById(R.id.header_modified_date);
		alertIcon = (ImageView) findViewById(R.id.header_alert_icon);
		alertDate = (TextView) findViewById(R.id.header_alert_date);

		OnFooterClicked footerListener = new OnFooterClicked();
		findViewById(R.id.action_newText).setOnClickListener(footerListener);
		findViewById(R.id.action_newList).setOnClickListener(footerListener);
		findViewById(R.id.action_newImage).setOnClickListener(footerListener);
		findViewById(R.id.action_newVioce).setOnClickListener(footerListener);
		// Each colour button gets its index, which becomes the note's bg_color_id when the button
		// is pressed.
		for (int i = 0; i < BG_BUTTONS.length; i++) {
			findViewById(BG_BUTTONS[i]).setOnClickListener(new OnBgColorClicked(i));
		}

		noteId = getIntent().getLongExtra("NoteId", -1);
		// A new note gets its row now, so that its items have a note id.
		if (noteId == -1) {
			NoteItemBean bean = new NoteItemBean();
			bean.setTitle(getString(R.string.title_untitled));
			// NoteLevel and ParentId default to 1 and -1, the root, matching the schema defaults.
			bean.setLevel(getIntent().getIntExtra("NoteLevel", 1));
			bean.setParentId(getIntent().getLongExtra("ParentId", -1));
			Uri uri = getContentResolver().insert(Constants.URI.CONTENT_NOTE_URI,
					bean.getContentValues());
			// parseId takes the last path segment of the returned URI, which is the new _id, so
			// later item rows point at this note.
			noteId = ContentUris.parseId(uri);
		}
	}

	/**
	 * Shown afresh each time, so items written by an editor appear on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showHeader();
		showItems();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveTitle();
	}

	private String[] noteIdArgs() {
		return new String[] { String.valueOf(noteId) };
	}

	private void showHeader() {
		Cursor cursor = getContentResolver().query(Constants.URI.CONTENT_NOTE_URI,
				NoteItemBean.PROJECTION, "_id = ?", noteIdArgs(), null);
		// NoteItemBean reads the current row, so the cursor is moved onto the first match before
		// the bean is built.
		cursor.moveToFirst();
		note = new NoteItemBean(cursor);
		cursor.close();

		titleView.setText(note.getTitle());
		// getRelativeTimeSpanString words the time relative to now, such as 5 minutes ago.
		modifiedDate.setText(DateUtils.getRelativeTimeSpanString(note.getModifiedDate()));

		// The alarm row shares the note's _id.
		Cursor alarm = getContentResolver().query(Constants.URI.CONTENT_Alarm_URI,
				AlarmItemBean.PROJECTION, "_id = ?", noteIdArgs(), null);
		// Without an alarm row both alarm views are hidden, so the header shows only the title and
		// date.
		if (alarm.moveToFirst()) {
			long time = alarm.getLong(alarm.getColumnIndexOrThrow("date_time"));
			alertDate.setText(DateUtils.formatDateTime(this, time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			alertIcon.setVisibility(View.VISIBLE);
			alertDate.setVisibility(View.VISIBLE);
		} else {
			alertIcon.setVisibility(View.GONE);
			alertDate.setVisibility(View.GONE);
		}
		alarm.close();
		applyBackground(note.getBgColorId());
	}

	private void showItems() {
		// The body is rebuilt from scratch, so calling this again never duplicates items; ordering
		// by _id keeps items in the order they were added.
		body.removeAllViews();
		Cursor cursor = getContentResolver().query(Constants.URI.CONTENT_DATA_URI,
				NoteItemDataBean.PROJECTION, "note_id = ?", noteIdArgs(), "_id ASC");
		while (cursor.moveToNext()) {
			NoteItemDataBean bean = new NoteItemDataBean(cursor);
			// Each data_type picks its item view; a type outside 1 to 4 is skipped.
			if (bean.getDataType() == 1) {
				TextItemView view = new TextItemView(this, bean);
				view.setOnItemDeleteListener(deleteListener);
				body.addView(view);
			} else if (bean.getDataType() == 2) {
				// A checklist whose content fails to parse is logged and left out, and the other
				// items still show.
				try {
					CheckListItemView view = new CheckListItemView(this, bean);
					view.setOnItemDeleteListener(deleteListener);
					body.addView(view);
				} catch (JSONException e) {
					Log.e("NotesViewActivity", e.getMessage(), e);
				}
			} else if (bean.getDataType() == 3) {
				ImageItemView view = new ImageItemView(this, bean);
				view.setOnItemDeleteListener(deleteListener);
				body.addView(view);
			} else if (bean.getDataType() == 4) {
				VoiceItemView view = new VoiceItemView(this, bean);
				view.setOnItemDeleteListener(deleteListener);
				body.addView(view);
			}
		}
		cursor.close();
	}

	/**
	 * Inserts the item under this note, then rebuilds the body so the new item shows at the end.
	 */
	private void addItem(int dataType, String content) {
		NoteItemDataBean bean = new NoteItemDataBean();
		bean.setNoteId(noteId);
		bean.setDataType(dataType);
		bean.setContent(content);
		getContentResolver().insert(Constants.URI.CONTENT_DATA_URI, bean.getContentValues());
		showItems();
	}

	/**
	 * Writes every note column from the bean, so the bean must hold the current row; matching on
	 * _id updates only this note.
	 */
	private void updateNote() {
		getContentResolver().update(Constants.URI.CONTENT_NOTE_URI, note.getContentValues(),
				"_id = ?", noteIdArgs());
	}

	private void applyBackground(int colorId) {
		// colorId indexes each background array directly, so it must lie within their bounds.
		header.setBackgroundResource(NotesBackgroudUtil.NoteViewBackgroud.ViewTitle[colorId]);
		scrollView.setBackgroundResource(NotesBackgroudUtil.NoteViewBackgroud.ViewBody[colorId]);
		footer.setBackgroundResource(NotesBackgroudUtil.NoteViewBackgroud.ViewFooter[colorId]);
		// Only the mark at colorId is visible; the others stay INVISIBLE and keep their space.
		for (int i = 0; i < BG_MARKS.length; i++) {
			findViewById(BG_MARKS[i]).setVisibility(i == colorId ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void openEditor(Class<?> editor) {
		Intent intent = new Intent(this, editor);
		// The editor gets the note id, and its new item appears when onResume rebuilds the body on
		// return.
		intent.putExtra("NoteId", noteId);
		startActivity(intent);
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick for REQUEST_IMAGE that carries a URI is taken; a cancelled or
		// empty result adds nothing.
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			addImage(data.getData());
		}
	}

	/**
	 * Copies the picked image into the app's folder with a scaled preview beside it.
	 */
	private void addImage(Uri uri) {
		if (!Utils.hasAvaiableSpace(Utils.getStoragePath(), 1)) {
			Toast.makeText(this, R.string.msg_no_space, Toast.LENGTH_SHORT).show();
			return;
		}
		// One millisecond timestamp names both files, so the image and its preview share a name
		// stem, and the preview adds a _preview suffix.
		String name = String.valueOf(System.currentTimeMillis());
		File folder = Utils.getAppFolder();
		File image = new File(folder, name + ".jpg");
		File preview = new File(folder, name + "_preview.jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(image);
			byte[] buffer = new byte[8192];
			int read;
			// Copies the picked bytes unchanged into the app folder, and the item then points at
			// this copy rather than the source URI.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode gives the image size without loading pixels, and that size sets
			// the sample size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image.getPath(), options);
			options.inJustDecodeBounds = false;
			// inSampleSize is the longer side divided by PREVIEW_SIZE. A 1600 by 1200 image gives
			// 1600 / 200 = 8 and decodes to about 200 by 150. An image under 400 pixels on its
			// longer side gives 1, which is full size. The decoder may round other values down to
			// a power of two.
			options.inSampleSize = Math.max(1,
					Math.max(options.outWidth, options.outHeight) / PREVIEW_SIZE);
			Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);
			// A file that does not decode as an image is removed, and no item is added.
			if (bitmap == null) {
				image.delete();
				return;
			}
			out = new FileOutputStream(preview);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();

			// The keys preview and image are the ones NoteItemDataBean.deleteFiles reads back.
			JSONObject json = new JSONObject();
			json.put("preview", preview.getPath());
			json.put("image", image.getPath());
			addItem(3, json.toString());
		} catch (IOException e) {
			Log.e("NotesViewActivity", e.getMessage(), e);
		} catch (JSONException e) {
			Log.e("NotesViewActivity", e.getMessage(), e);
		}
	}

	/**
	 * Records while the VoiceDialog is shown; closing the dialog stops and stores the recording.
	 */
	private void startRecording() {
		// Named by the current time in milliseconds, with .amr to match the AMR narrowband format
		// set below.
		voiceFile = new File(Utils.getAppFolder(), System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(voiceFile.getPath());
		try {
			recorder.prepare();
		} catch (IOException e) {
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();
		recordStart = SystemClock.elapsedRealtime();

		VoiceDialog dialog = new VoiceDialog(this);
		dialog.setOnDismissListener(new OnVoiceDialogDismissed());
		dialog.show();
	}

	private void stopRecording() {
		long length = SystemClock.elapsedRealtime() - recordStart;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() fails when nothing was recorded yet: a recording too short to keep
			length = 0;
		}
		recorder.release();
		recorder = null;

		// A recording under one second, or one whose stop failed, is deleted and nothing is
		// stored.
		if (length < 1000) {
			voiceFile.delete();
			Toast.makeText(this, R.string.msg_voice_too_short, Toast.LENGTH_SHORT).show();
			return;
		}
		// Whole seconds are formatted as minutes:seconds: 75400 ms gives 75 s, written as 1:15.
		long seconds = length / 1000;
		JSONObject json = new JSONObject();
		try {
			json.put("length", String.format("%d:%02d", seconds / 60, seconds % 60));
			json.put("voice", voiceFile.getPath());
			// The keys voice, length and title form the item's content; deleteFiles uses voice to
			// remove the file.
			json.put("title", "");
		} catch (JSONException e) {
			return;
		}
		addItem(4, json.toString());
	}

	/**
	 * Swaps the title text for the editor with the old title selected, so typing replaces it.
	 */
	private void editTitle() {
		titleEditor.setText(note.getTitle());
		titleEditor.selectAll();
		titleView.setVisibility(View.GONE);
		titleEditor.setVisibility(View.VISIBLE);
		titleEditor.requestFocus();
	}

	/**
	 * Stores the title being edited, if any, and shows it.
	 */
	private void saveTitle() {
		// Nothing is saved unless the editor is open, so onPause leaves the modified date alone
		// when the title was not edited.
		if (titleEditor.getVisibility() != View.VISIBLE) {
			return;
		}
		note.setTitle(titleEditor.getText().toString());
		// Renaming counts as a change and stamps the note's modified date.
		note.setModifiedDate(System.currentTimeMillis());
		updateNote();
		titleView.setText(note.getTitle());
		titleEditor.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
	}

	private void confirmDeleteAll() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.title_confirm_delete);
		dialog.setMessage(R.string.title_delete_all_text);
		dialog.setPositiveButton(R.string.btn_confirm, new OnDeleteAllConfirmed());
		dialog.setNegativeButton(R.string.btn_cancel, null);
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.note_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_new_text) {
			openEditor(NoteEditTextActivity.class);
		} else if (id == R.id.menu_new_checklist) {
			openEditor(NoteEditCheckListActivity.class);
		} else if (id == R.id.menu_new_image) {
			pickImage();
		} else if (id == R.id.menu_change_title) {
			editTitle();
		} else if (id == R.id.menu_delete_all) {
			confirmDeleteAll();
		} else if (id == R.id.menu_change_bg) {
			bgSelector.setVisibility(View.VISIBLE);
		}
		return super.onOptionsItemSelected(item);
	}

	private class OnItemViewDeleted implements OnItemDeleteListener {
		@Override
		public void OnItemDelete(View itemView, Object obj) {
			// Only removes the view from the body; no row or file is touched here.
			body.removeView(itemView);
		}
	}

	private class OnFooterClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.action_newText) {
				openEditor(NoteEditTextActivity.class);
			} else if (id == R.id.action_newList) {
				openEditor(NoteEditCheckListActivity.class);
			} else if (id == R.id.action_newImage) {
				pickImage();
			} else if (id == R.id.action_newVioce) {
				// Voice starts recording at once, with no editor activity.
				startRecording();
			}
		}
	}

	private class OnVoiceDialogDismissed implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	}

	private class OnTitleEdited implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action, such as Done, saves the title and closes the editor; returning
			// true consumes the action.
			saveTitle();
			return true;
		}
	}

	private class OnBgColorClicked implements View.OnClickListener {
		private final int colorId;

		OnBgColorClicked(int colorId) {
			this.colorId = colorId;
		}

		@Override
		public void onClick(View v) {
			// Stores the colour index in the note row, repaints the screen and hides the selector
			// that the menu opened.
			note.setBgColorId(colorId);
			updateNote();
			applyBackground(colorId);
			bgSelector.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes every item of the note with the files it names.
	 */
	private class OnDeleteAllConfirmed implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Files go first while the rows still hold their paths; deleting the rows first would
			// leave the files with nothing naming them.
			Cursor cursor = getContentResolver().query(Constants.URI.CONTENT_DATA_URI,
					NoteItemDataBean.PROJECTION, "note_id = ?", noteIdArgs(), null);
			while (cursor.moveToNext()) {
				NoteItemDataBean.deleteFiles(new NoteItemDataBean(cursor));
			}
			cursor.close();
			// One delete removes all of the note's items; the note row and its alarm row stay.
			getContentResolver().delete(Constants.URI.CONTENT_DATA_URI, "note_id = ?",
					noteIdArgs());
			body.removeAllViews();
		}
	}
}
