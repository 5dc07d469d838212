/*
 * Robolectric tests for the text and checklist editors. open() launches an editor for a note and
 * adds a dataId extra only when an existing item is edited. The tests type text, change the font
 * size and cycle pause and resume, then read the stored data rows. Pausing saves the item, so each
 * check against the provider comes after a pause. Font sizes are checked against dimension
 * resources and against the stored font_size column, which holds 2 for large and 3 for super.
 */
package cn.elvoza.free.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.elvoza.free.R;
import cn.elvoza.free.Store;
import cn.elvoza.free.data.Constants;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	/**
	 * A dataId of -1 means a new item, so no extra is added.
	 */
	private static <T extends android.app.Activity> ActivityController<T> open(Class<T> editor,
			long noteId, long dataId) {
		Intent intent = new Intent().putExtra("NoteId", noteId);
		if (dataId != -1) {
			intent.putExtra("dataId", dataId);
		}
		return Robolectric.buildActivity(editor, intent).setup();
	}

	private static String content(String selection) {
		return Store.value(Constants.URI.CONTENT_DATA_URI, "content", selection);
	}

	/**
	 * getDimension returns pixels, the same unit that getTextSize reports, so the two can be
	 * compared directly.
	 */
	private static float textSize(int dimen) {
		return RuntimeEnvironment.getApplication().getResources().getDimension(dimen);
	}

	@Test
	public void textIsStoredWithItsFontSizeAndEditedInPlace() {
		long note = Store.note("n", 1, -1, 0);
		ActivityController<NoteEditTextActivity> controller = open(NoteEditTextActivity.class, note, -1);
		NoteEditTextActivity activity = controller.get();
		EditText editor = (EditText) activity.findViewById(R.id.note_edit_body_editor);
		// saved on the way to the background, then edited on
		editor.setText("buy");
		// The pause saves "buy" as a new row; the later saves update that same row, which is why
		// the count at the end is 1.
		controller.pause().resume();
		editor.setText("buy bread");
		shadowOf(activity).clickMenuItem(R.id.menu_change_fontSize);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.font_size_selector).getVisibility());
		activity.findViewById(R.id.ll_font_large).performClick();
		assertEquals(textSize(R.dimen.text_font_size_large), editor.getTextSize(), 0.01);
		activity.findViewById(R.id.note_edit_header_finish_btn).performClick();
		controller.pause().stop().destroy();

		assertEquals("buy bread", content("data_type = 1 AND font_size = 2 AND note_id = " + note));
		// Only one data row exists here, so an unfiltered query finds its id.
		long dataId = Long.parseLong(Store.value(Constants.URI.CONTENT_DATA_URI, "_id", null));
		// The row stores the default locale's language code.
		assertEquals(java.util.Locale.getDefault().getLanguage(),
				Store.value(Constants.URI.CONTENT_DATA_URI, "locale", null));

		controller = open(NoteEditTextActivity.class, note, dataId);
		editor = (EditText) controller.get().findViewById(R.id.note_edit_body_editor);
		assertEquals("buy bread", editor.getText().toString());
		assertEquals(textSize(R.dimen.text_font_size_large), editor.getTextSize(), 0.01);
		editor.setText("buy milk");
		// Pausing alone saves an edit to an existing item in place, without adding a row.
		controller.pause();
		assertEquals("buy milk", content("_id = " + dataId));
		assertEquals(1, Store.count(Constants.URI.CONTENT_DATA_URI, null));
	}

	@Test
	public void emptyNewItemsAreNotStored() {
		long note = Store.note("n", 1, -1, 0);
		// An editor opened and paused with nothing typed stores no row, so the first-row query
		// returns null.
		open(NoteEditTextActivity.class, note, -1).pause();
		open(NoteEditCheckListActivity.class, note, -1).pause();
		assertNull(content(null));
	}

	private static void key(View view, int keyCode) {
		// Only a key-down event is sent; the rows react on it.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static CheckListItem row(LinearLayout list, int index) {
		return (CheckListItem) list.getChildAt(index);
	}

	@Test
	public void checklistRowsFollowEnterAndDelete() throws Exception {
		long note = Store.note("n", 1, -1, 0);
		ActivityController<NoteEditCheckListActivity> controller = open(NoteEditCheckListActivity.class, note, -1);
		LinearLayout list = (LinearLayout) controller.get().findViewById(R.id.note_edit_body_editlist);
		// A new checklist starts with a single empty row.
		assertEquals(1, list.getChildCount());

		// Enter in the middle of a row: the text after the cursor starts the new row
		NoteEditText first = row(list, 0).getEditText();
		first.setText("milkeggs");
		// With "milkeggs" and the cursor at 4, Enter leaves "milk" and moves "eggs" into the new
		// row.
		first.setSelection(4);
		key(first, KeyEvent.KEYCODE_ENTER);
		assertEquals(2, list.getChildCount());
		assertEquals("milk", first.getText().toString());
		assertEquals("eggs", row(list, 1).getEditText().getText().toString());

		key(row(list, 1).getEditText(), KeyEvent.KEYCODE_ENTER);
		assertEquals(3, list.getChildCount());
		// delete on a row with text edits it; on an empty row removes the row
		key(row(list, 1).getEditText(), KeyEvent.KEYCODE_DEL);
		assertEquals(3, list.getChildCount());
		key(row(list, 2).getEditText(), KeyEvent.KEYCODE_DEL);
		assertEquals(2, list.getChildCount());
		// the first row stays, even when empty
		row(list, 1).getEditText().setText("egg");
		first.setText("");
		// Delete on the first row does not remove it, even when that row is empty.
		key(first, KeyEvent.KEYCODE_DEL);
		assertEquals(2, list.getChildCount());
		// The rows are now "milk" and "egg", which is what the saved JSON below must hold.
		first.setText("milk");
		controller.pause().resume();

		row(list, 0).getCheckBox().setChecked(true);
		shadowOf(controller.get()).clickMenuItem(R.id.menu_change_fontSize);
		controller.get().findViewById(R.id.ll_font_super).performClick();
		controller.pause();

		// A checklist is stored as data_type 2, holding a JSON array of objects with checked and
		// text, one for each row in order.
		String stored = content("data_type = 2 AND font_size = 3 AND note_id = " + note);
		JSONArray array = new JSONArray(stored);
		assertEquals(2, array.length());
		assertEquals(true, array.getJSONObject(0).getBoolean("checked"));
		assertEquals("milk", array.getJSONObject(0).getString("text"));
		assertEquals(false, array.getJSONObject(1).getBoolean("checked"));
		assertEquals("egg", array.getJSONObject(1).getString("text"));

		long dataId = Long.parseLong(Store.value(Constants.URI.CONTENT_DATA_URI, "_id", null));
		controller = open(NoteEditCheckListActivity.class, note, dataId);
		list = (LinearLayout) controller.get().findViewById(R.id.note_edit_body_editlist);
		assertEquals(2, list.getChildCount());
		assertEquals(true, row(list, 0).getCheckBox().isChecked());
		assertEquals("egg", row(list, 1).getEditText().getText().toString());
		// Reopening the item restores the super font size on every row, not only on the first.
		assertEquals(textSize(R.dimen.text_font_size_super), row(list, 1).getEditText().getTextSize(), 0.01);
		row(list, 1).getCheckBox().setChecked(true);
		controller.pause();
		// Changing a check box and pausing rewrites the same row's JSON in place.
		assertEquals(true, new JSONArray(content("_id = " + dataId)).getJSONObject(1).getBoolean("checked"));
		assertEquals(1, Store.count(Constants.URI.CONTENT_DATA_URI, null));
	}
}
