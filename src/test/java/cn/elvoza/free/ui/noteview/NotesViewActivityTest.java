/*
 * Robolectric tests of NotesViewActivity as a whole screen: creating a note, the header, the body
 * order, the add actions for each item type, renaming, the background color and delete-all. Each
 * test stores rows with Store, opens the activity with open(), acts by clicks, menu items or
 * dialogs, then checks provider rows, files, toasts and the body's children. Native graphics mode
 * is used so that the image test encodes and decodes real bitmaps. Before each test external
 * storage is mounted with free space registered on the storage path; newImageNeedsFreeSpace
 * replaces that with none.
 */
package cn.elvoza.free.ui.noteview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.R;
import cn.elvoza.free.Store;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.ui.edit.NoteEditCheckListActivity;
import cn.elvoza.free.ui.edit.NoteEditTextActivity;
import cn.elvoza.free.ui.edit.VoiceDialog;
import cn.elvoza.free.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesViewActivityTest {

	/**
	 * Kept so a test can pause and resume the same activity and see the screen reload.
	 */
	private ActivityController<NotesViewActivity> controller;
	private NotesViewActivity activity;
	private LinearLayout body;

	@Before
	public void mountStorage() {
		// the device's card: mounted, with room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the storage path with 10000 blocks in all, 5000 free and 5000 available.
		ShadowStatFs.registerStats(Utils.getStoragePath(), 10000, 5000, 5000);
	}

	private void open(Intent intent) {
		// setup() runs through resume, so the header and body are filled when open() returns.
		controller = Robolectric.buildActivity(NotesViewActivity.class, intent).setup();
		activity = controller.get();
		body = (LinearLayout) activity.findViewById(R.id.note_view_body);
	}

	private void open(long noteId) {
		open(new Intent(RuntimeEnvironment.getApplication(), NotesViewActivity.class)
				.putExtra("NoteId", noteId));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int items(String selection) {
		// A null selection counts rows across all notes.
		return Store.count(Constants.URI.CONTENT_DATA_URI, selection);
	}

	@Test
	public void newNoteGetsItsRowAtTheGivenLevel() {
		long folder = Store.note("Work", 2, -1, 0);
		// Without a NoteId but with a level and a parent, the activity stores a new note row
		// titled "Untitled" with type 1 at that level under that parent.
		open(new Intent(RuntimeEnvironment.getApplication(), NotesViewActivity.class)
				.putExtra("NoteLevel", 2).putExtra("ParentId", folder));
		assertEquals("Untitled", text(R.id.header_title_view));
		assertEquals(1, Store.count(Constants.URI.CONTENT_NOTE_URI,
				"type = 1 AND level = 2 AND parent_id = " + folder + " AND title = 'Untitled'"));
	}

	@Test
	public void showsHeaderAndTheItemsInOrder() throws Exception {
		long note = Store.note("shop", 1, -1, System.currentTimeMillis());
		Store.item(note, 2, "[{\"checked\":true,\"text\":\"milk\"}]");
		Store.item(note, 1, "buy bread");
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
		Store.item(note, 4, "{\"length\":\"0:03\",\"voice\":\"" + dir + "x.amr\",\"title\":\"\"}");
		Store.item(note, 3, "{\"preview\":\"" + dir + "p.jpg\",\"image\":\"" + dir + "i.jpg\"}");
		// An item of another note, which must not appear in this screen.
		Store.item(Store.note("other", 1, -1, 0), 1, "not here");
		open(note);
		assertEquals("shop", text(R.id.header_title_view));
		assertFalse(text(R.id.header_modified_date).isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.header_alert_icon).getVisibility());
		// The items show in the order they were stored, whatever their type, and only this note's
		// four appear.
		assertEquals(4, body.getChildCount());
		assertTrue(body.getChildAt(0) instanceof CheckListItemView);
		assertTrue(body.getChildAt(1) instanceof TextItemView);
		assertTrue(body.getChildAt(2) instanceof VoiceItemView);
		assertTrue(body.getChildAt(3) instanceof ImageItemView);

		Store.alarm(note, System.currentTimeMillis() + 60000);
		// An alarm stored while the screen is open shows only after a pause and resume of the same
		// activity.
		controller.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_alert_icon).getVisibility());
		assertFalse(text(R.id.header_alert_date).isEmpty());
	}

	@Test
	public void newTextAndChecklistOpenTheEditorsAndShowOnReturn() {
		long note = Store.note("shop", 1, -1, 0);
		open(note);
		activity.findViewById(R.id.action_newText).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteEditTextActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(note, intent.getLongExtra("NoteId", -1));

		shadowOf(activity).clickMenuItem(R.id.menu_new_checklist);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoteEditCheckListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(note, intent.getLongExtra("NoteId", -1));

		// the editor stores an item; back on this screen it shows
		controller.pause();
		// An item stored while paused, as an editor would store it, appears after the resume.
		Store.item(note, 1, "written");
		controller.resume();
		assertEquals(1, body.getChildCount());
	}

	private File pickedImage() throws Exception {
		File file = Store.file("picked", ".png");
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private void pick(int resultCode, File image) throws Exception {
		// A fixed content URI is served with the picked file's bytes, so the activity reads the
		// image through its resolver.
		Uri uri = Uri.parse("content://media/external/images/1");
		Intent data = null;
		if (image != null) {
			shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(image));
			data = new Intent().setData(uri);
		}
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		shadowOf(activity).receiveResult(request, resultCode, data);
		idle();
	}

	@Test
	public void newImageIsCopiedWithAPreview() throws Exception {
		long note = Store.note("trip", 1, -1, 0);
		open(note);
		activity.findViewById(R.id.action_newImage).performClick();
		// A cancelled pick stores nothing.
		pick(Activity.RESULT_CANCELED, null);
		assertEquals(0, items(null));

		File picked = pickedImage();
		shadowOf(activity).clickMenuItem(R.id.menu_new_image);
		pick(Activity.RESULT_OK, picked);
		JSONObject json = new JSONObject(Store.value(Constants.URI.CONTENT_DATA_URI, "content",
				"data_type = 3 AND note_id = " + note));
		// The copy lands in the app folder with the source's byte length.
		File image = new File(json.getString("image"));
		File preview = new File(json.getString("preview"));
		assertEquals(Utils.getAppFolder(), image.getParentFile());
		assertEquals(picked.length(), image.length());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(preview.getPath(), options);
		// Only the bounds are decoded; the preview of an 800x600 source must be at most 400 pixels
		// wide.
		assertTrue(options.outWidth > 0 && options.outWidth <= 400);
		assertTrue(body.getChildAt(0) instanceof ImageItemView);
	}

	@Test
	public void newImageNeedsFreeSpace() throws Exception {
		// Zero free and available blocks: the pick ends in the msg_no_space toast and no row.
		ShadowStatFs.registerStats(Utils.getStoragePath(), 10000, 0, 0);
		open(Store.note("trip", 1, -1, 0));
		activity.findViewById(R.id.action_newImage).performClick();
		pick(Activity.RESULT_OK, pickedImage());
		assertEquals(activity.getString(R.string.msg_no_space), ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(null));
	}

	private Dialog record(long millis) {
		activity.findViewById(R.id.action_newVioce).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof VoiceDialog);
		assertTrue(dialog.isShowing());
		// The voice dialog stays open while the clock moves by millis; dismissing it ends the
		// recording, and idle() runs what the dismissal queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		dialog.dismiss();
		idle();
		return dialog;
	}

	@Test
	public void newVoiceIsStoredWithItsLength() throws Exception {
		long note = Store.note("memo", 1, -1, 0);
		open(note);
		record(500);
		// A 500 ms recording is too short: a toast, and no row.
		assertEquals(activity.getString(R.string.msg_voice_too_short), ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(null));

		record(3200);
		JSONObject json = new JSONObject(Store.value(Constants.URI.CONTENT_DATA_URI, "content",
				"data_type = 4 AND note_id = " + note));
		// A 3200 ms recording is stored with the length "0:03", an empty title and a file in the
		// app folder.
		assertEquals("0:03", json.getString("length"));
		assertEquals("", json.getString("title"));
		assertEquals(Utils.getAppFolder(), new File(json.getString("voice")).getParentFile());
		assertTrue(body.getChildAt(0) instanceof VoiceItemView);
	}

	@Test
	public void changeTitleIsStoredAndShown() {
		long note = Store.note("old", 1, -1, 0);
		open(note);
		shadowOf(activity).clickMenuItem(R.id.menu_change_title);
		EditText editor = (EditText) activity.findViewById(R.id.header_title_editor);
		assertEquals(View.VISIBLE, editor.getVisibility());
		editor.setText("new");
		// The DONE action commits the rename: the header text changes, the editor hides, and the
		// note row gets the new title.
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("new", text(R.id.header_title_view));
		assertEquals(View.GONE, editor.getVisibility());
		assertEquals("new", Store.value(Constants.URI.CONTENT_NOTE_URI, "title", "_id = " + note));
	}

	@Test
	public void backgroundChoiceIsStoredMarkedAndUsedByTheEditors() {
		long note = Store.note("shop", 1, -1, 0);
		open(note);
		// Yellow is marked when the screen opens.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_bg_yellow_select).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_change_bg);
		View selector = activity.findViewById(R.id.note_bg_color_selector);
		assertEquals(View.VISIBLE, selector.getVisibility());
		activity.findViewById(R.id.iv_bg_green).performClick();

		assertEquals(View.GONE, selector.getVisibility());
		// Green is stored as "3" in bg_color_id, its mark moves from yellow to green, and the
		// header takes the green title drawable.
		assertEquals("3", Store.value(Constants.URI.CONTENT_NOTE_URI, "bg_color_id", "_id = " + note));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_bg_green_select).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_bg_yellow_select).getVisibility());
		assertEquals(R.drawable.edit_title_green, shadowOf(
				activity.findViewById(R.id.note_header).getBackground()).getCreatedFromResId());

		// The text editor opened on the same note reads the stored color and uses the same header
		// drawable.
		Activity editor = Robolectric.buildActivity(NoteEditTextActivity.class,
				new Intent().putExtra("NoteId", note)).setup().get();
		assertEquals(R.drawable.edit_title_green, shadowOf(
				editor.findViewById(R.id.note_edit_header).getBackground()).getCreatedFromResId());
	}

	@Test
	public void deleteAllRemovesTheItemsAndTheirFilesAfterConfirming() throws Exception {
		long note = Store.note("memo", 1, -1, 0);
		File voice = Store.file("voice", ".amr");
		Store.item(note, 1, "text");
		Store.item(note, 4, "{\"length\":\"0:02\",\"voice\":\"" + voice.getPath() + "\",\"title\":\"\"}");
		long other = Store.item(Store.note("other", 1, -1, 0), 1, "kept");
		open(note);

		shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling keeps all three rows: two of this note and one of another.
		assertEquals(3, items(null));

		shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming deletes only this note's items and the voice file; the other note's item
		// stays.
		assertEquals(1, items("_id = " + other));
		assertEquals(1, items(null));
		assertFalse(voice.exists());
		assertEquals(0, body.getChildCount());
		assertNull(Store.value(Constants.URI.CONTENT_DATA_URI, "_id", "note_id = " + note));
	}
}
