/*
 * Robolectric tests for the note list screen: they seed rows through Store, launch MainActivity,
 * and drive it with list clicks, finger long presses, options-menu items and dialog buttons. They
 * then check the list's titles, row backgrounds, started intents and stored rows. The helpers
 * share the activity and list fields that start() sets, so start() must run before any of them.
 * Each UI step ends by idling the main looper, so that queued work has run before the assertions
 * read the adapter.
 */
package cn.elvoza.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvoza.free.Finger;
import cn.elvoza.free.R;
import cn.elvoza.free.Store;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.ui.alarm.AlarmActivity;
import cn.elvoza.free.ui.alarm.AlarmUtil;
import cn.elvoza.free.ui.noteview.NotesViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private ListView list;

	/**
	 * Each call builds a fresh activity and overwrites both fields, so a test that calls start()
	 * twice sees only the second launch.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.notes_list);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a new row view from the adapter with no view to reuse, so it reflects the adapter's
	 * current data rather than the row on screen.
	 */
	private ListItemView row(int position) {
		return (ListItemView) list.getAdapter().getView(position, null, list);
	}

	/** The titles the list shows, footer left out. */
	private List<String> titles() {
		idle();
		List<String> titles = new ArrayList<String>();
		// The last adapter position is the footer, hence count - 1; with only the footer present
		// the result is an empty list, printed as "[]".
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			titles.add(((TextView) row(i).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles;
	}

	private void click(int position) {
		list.performItemClick(row(position), position, 0);
		idle();
	}

	/** Long press a row as a finger does: only its menu shows; pick an entry. */
	private void longClick(int position, int entry) {
		idle();
		// getChildAt takes an index among the laid-out children, so the first visible position is
		// subtracted; the laid-out view is needed because Finger touches at its place in the
		// window.
		Finger.hold(activity, list.getChildAt(position - list.getFirstVisiblePosition()));
		// A long press must not also act as a tap; if it did, an activity start would be queued
		// here.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// The latest alert dialog is the row's menu, and entry is the position of the chosen item
		// in it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private void typeAndConfirm(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_folderName)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Every event sits at y 300 and only x changes, which makes a horizontal swipe.
	 */
	private static MotionEvent event(int action, long time, float x) {
		return MotionEvent.obtain(0, time, action, x, 300, 0);
	}

	@Test
	public void firstStartShowsTheIntroductionOnce() {
		start();
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro instanceof IntroductionDialog);
		assertTrue(intro.isShowing());

		// swipe right to left: the next page, and the second dot follows
		long now = SystemClock.uptimeMillis();
		// The finger goes from x 400 to 250 in 40 ms, a leftward move of 150 pixels.
		intro.onTouchEvent(event(MotionEvent.ACTION_DOWN, now, 400));
		intro.onTouchEvent(event(MotionEvent.ACTION_MOVE, now + 20, 300));
		intro.onTouchEvent(event(MotionEvent.ACTION_UP, now + 40, 250));
		assertEquals(1, ((android.widget.ViewFlipper) intro.findViewById(R.id.viewFlipper1))
				.getDisplayedChild());
		assertEquals(R.drawable.introduction_btn_selected, shadowOf(
				intro.findViewById(R.id.status_btn_2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.introduction_btn, shadowOf(
				intro.findViewById(R.id.status_btn_1).getBackground()).getCreatedFromResId());

		intro.findViewById(R.id.itd_btn_start).performClick();
		assertFalse(intro.isShowing());

		// A second launch creates no new dialog, so the latest dialog is still the one already
		// dismissed.
		start();
		assertTrue(ShadowDialog.getLatestDialog() == intro);
	}

	@Test
	public void rootListsFoldersFirstThenNotesNewestFirst() {
		// Type 2 rows are folders and type 1 rows are notes; a parent of -1 puts the row at root
		// level 1.
		long work = Store.note("Work", 2, -1, 1000);
		Store.note("Home", 2, -1, 500);
		Store.note("old", 1, -1, 3000);
		Store.note("new", 1, -1, 4000);
		Store.note("inside", 1, work, 5000);
		start();
		// Folders come first, Work before Home by modified time, and then notes newest first;
		// "inside" is counted in Work(1) and is not shown at the root.
		assertEquals("[Work(1), Home(0), new, old]", titles().toString());
	}

	@Test
	public void noteBackgroundsFollowTheirPlaceInTheList() {
		long folder = Store.note("folder", 2, -1, 0);
		start();
		// This note is stored after the list is up; the idle inside background() lets the list
		// pick up the new row.
		Store.note("r1", 1, -1, 1000);
		idle();
		assertEquals(R.drawable.list_folder, background(0));
		// one note after a folder stands alone
		assertEquals(R.drawable.list_yellow_single, background(1));

		Store.note("r2", 1, -1, 2000);
		Store.note("r3", 1, -1, 3000);
		idle();
		// With three notes in a run, the first is drawn as the top, the last as the bottom, and
		// any in between as the middle.
		assertEquals(R.drawable.list_yellow_up, background(1));
		assertEquals(R.drawable.list_yellow_middle, background(2));
		assertEquals(R.drawable.list_yellow_down, background(3));

		// Opening the folder makes the positions below refer to its contents.
		click(0);
		Store.note("a", 1, folder, 1000);
		idle();
		assertEquals(R.drawable.list_yellow_single, background(0));
		Store.note("b", 1, folder, 2000);
		idle();
		assertEquals(R.drawable.list_yellow_up, background(0));
		assertEquals(R.drawable.list_yellow_down, background(1));
	}

	private int background(int position) {
		idle();
		return shadowOf(row(position).getBackground()).getCreatedFromResId();
	}

	@Test
	public void newFolderAppearsWithItsNoteCount() {
		start();
		menu(R.id.menu_newFolder);
		typeAndConfirm("Work");
		assertEquals("[Work(0)]", titles().toString());
		assertEquals("2", Store.value(Constants.URI.CONTENT_NOTE_URI, "type", "title = 'Work'"));

		menu(R.id.menu_newFolder);
		// Confirming an empty name still adds a second row.
		typeAndConfirm("");
		assertEquals(2, titles().size());
	}

	@Test
	public void openFolderShowsItsNotesAndBackReturnsToRoot() {
		long work = Store.note("Work", 2, -1, 0);
		Store.note("plan", 1, work, 0);
		Store.note("loose", 1, -1, 0);
		start();
		click(0);
		TextView bar = (TextView) activity.findViewById(R.id.tv_title_bar);
		assertEquals("Work", bar.getText().toString());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("[plan]", titles().toString());

		// Back inside a folder returns to the root instead of finishing the activity.
		activity.onBackPressed();
		assertEquals("[Work(1), loose]", titles().toString());
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(activity.isFinishing());

		// long press > view opens it too
		longClick(0, 0);
		assertEquals("[plan]", titles().toString());
	}

	@Test
	public void renameFolderStoresAndShowsTheName() {
		long work = Store.note("Work", 2, -1, 0);
		start();
		click(0);
		menu(R.id.menu_changeFolderName);
		typeAndConfirm("Job");
		assertEquals("Job", ((TextView) activity.findViewById(R.id.tv_title_bar)).getText().toString());
		assertEquals("Job", Store.value(Constants.URI.CONTENT_NOTE_URI, "title", "_id = " + work));
	}

	@Test
	public void deleteFolderRemovesItsNotesItemsAndFiles() throws Exception {
		long work = Store.note("Work", 2, -1, 0);
		long plan = Store.note("plan", 1, work, 0);
		File voice = Store.file("voice", ".amr");
		// Data type 4 holds JSON whose "voice" path names the file that deleting the folder must
		// remove.
		Store.item(plan, 4, "{\"length\":\"0:02\",\"voice\":\"" + voice.getPath() + "\",\"title\":\"\"}");
		Store.note("kept", 1, -1, 0);
		start();
		// Entry 1 of the folder menu deletes the folder.
		longClick(0, 1);
		assertEquals("[kept]", titles().toString());
		assertEquals(1, Store.count(Constants.URI.CONTENT_NOTE_URI, null));
		assertEquals(0, Store.count(Constants.URI.CONTENT_DATA_URI, null));
		assertFalse(voice.exists());
	}

	@Test
	public void deleteNoteRemovesItsItemsFilesAndReminder() throws Exception {
		long note = Store.note("shop", 1, -1, 2000);
		File image = Store.file("image", ".jpg");
		File preview = Store.file("preview", ".jpg");
		Store.item(note, 1, "milk");
		// Data type 3 holds JSON with preview and image paths; both files must go with the note.
		Store.item(note, 3, "{\"preview\":\"" + preview.getPath() + "\",\"image\":\"" + image.getPath() + "\"}");
		long other = Store.note("other", 1, -1, 1000);
		Store.item(other, 1, "kept");
		long now = System.currentTimeMillis();
		Store.alarm(note, now + 60000);
		Store.alarm(other, now + 120000);
		start();
		// Two alarms are stored, so this schedules the earlier one, which belongs to the note
		// about to be deleted.
		AlarmUtil.setAlarms(activity);
		longClick(0, 1);
		assertEquals("[other]", titles().toString());
		assertEquals(1, Store.count(Constants.URI.CONTENT_DATA_URI, null));
		assertFalse(image.exists());
		assertFalse(preview.exists());
		// its reminder goes too, and the other note's is the one set
		assertEquals(1, Store.count(Constants.URI.CONTENT_Alarm_URI, null));
		ScheduledAlarm next = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Once the note is deleted, the scheduled broadcast carries the other note's id, set 120 s
		// ahead.
		assertEquals(other, shadowOf(next.operation).getSavedIntent().getLongExtra("NoteId", -1));
	}

	@Test
	public void moveNoteIntoAFolderAndOutAgain() {
		long work = Store.note("Work", 2, -1, 0);
		long note = Store.note("plan", 1, -1, 0);
		start();
		// Row 1 is the note, since folders sort first; entry 3 opens a second list of folders,
		// where item 0 is Work.
		longClick(1, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("[Work(1)]", titles().toString());
		assertEquals(String.valueOf(work), Store.value(Constants.URI.CONTENT_NOTE_URI, "parent_id", "_id = " + note));

		click(0);
		longClick(0, 3);
		// entry 0 in a folder is "move out"
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("[]", titles().toString());
		activity.onBackPressed();
		assertEquals("[Work(0), plan]", titles().toString());
		// Moving a note out brings its level back to 1.
		assertEquals("1", Store.value(Constants.URI.CONTENT_NOTE_URI, "level", "_id = " + note));
	}

	@Test
	public void moveIsOfferedOnlyWithAFolder() {
		Store.note("plan", 1, -1, 0);
		start();
		// With no folder present, the long-press menu has only three entries, so the move entry
		// used elsewhere at index 3 is absent.
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void newNoteStartsTheNoteScreenAtThatLevel() {
		long work = Store.note("Work", 2, -1, 0);
		start();
		activity.findViewById(R.id.btn_new_note).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotesViewActivity.class.getName(), intent.getComponent().getClassName());
		// At the root a new note gets level 1 and neither a NoteId nor a ParentId.
		assertEquals(1, intent.getIntExtra("NoteLevel", 0));
		assertFalse(intent.hasExtra("NoteId"));
		assertFalse(intent.hasExtra("ParentId"));

		menu(R.id.menu_newNote);
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("NoteLevel", 0));

		click(0);
		menu(R.id.menu_newChildNote);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("NoteLevel", 0));
		// Inside a folder a new child note gets level 2 and that folder's id as ParentId.
		assertEquals(work, intent.getLongExtra("ParentId", -1));
	}

	@Test
	public void openNoteAndRemindPassTheNoteId() {
		long note = Store.note("plan", 1, -1, 0);
		start();
		click(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotesViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(note, intent.getLongExtra("NoteId", -1));

		longClick(0, 0);
		assertEquals(note, shadowOf(activity).getNextStartedActivity().getLongExtra("NoteId", -1));

		// Entry 2 of a note's menu opens the reminder screen for that note.
		longClick(0, 2);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(note, intent.getLongExtra("NoteId", -1));
	}

	@Test
	public void moreAppsOpensAMarketChooser() {
		start();
		menu(R.id.menu_moreApp);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real intent: a VIEW of a market-scheme URI.
		Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market", market.getData().getScheme());
		assertEquals(Intent.ACTION_VIEW, market.getAction());
	}

	@Test
	public void footerIgnoresTaps() {
		start();
		// The footer is the last adapter position; tapping it starts nothing, and its long press
		// returns false, so the event is not consumed.
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list,
				list.getAdapter().getView(footer, null, list), footer, 0));
	}
}
