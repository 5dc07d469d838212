/*
 * Robolectric tests for the reminder screen and alarm scheduling. open() starts AlarmActivity for
 * a note id; label, date and time are set through their dialogs, and the ringtone through a
 * delivered chooser result. The tests then check the stored alarm row, AlarmManager's scheduled
 * alarms, notifications and the note list. An alarm row shares its note's _id, so the note id is
 * also the alarm key. Scheduling happens through AlarmUtil.setAlarms or a boot broadcast, and an
 * alarm is rung by sending its scheduled PendingIntent and idling the looper.
 */
package cn.elvoza.free.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.elvoza.free.R;
import cn.elvoza.free.Store;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.ui.MainActivity;
import cn.elvoza.free.ui.noteview.NotesViewActivity;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * The application context gives the same AlarmManager and NotificationManager shadows that the
	 * activities and receivers use in the same test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the positive button of the most recent alert dialog and idles, so the listener's
	 * effects can be seen by the next assertion.
	 */
	private static AlertDialog confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	private static AlarmActivity open(long noteId) {
		return Robolectric.buildActivity(AlarmActivity.class,
				new Intent().putExtra("NoteId", noteId)).setup().get();
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}

	/**
	 * The ringtone button must start a chooser; receiveResult then hands the activity an OK result
	 * whose data is the URI, as if an item had been picked.
	 */
	private void pickRingtone(AlarmActivity activity, String uri) {
		activity.findViewById(R.id.btn_ringtone).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void remindStoresAndSchedulesTheAlarmAndTheListShowsTheClock() {
		long note = Store.note("plan", 1, -1, 0);
		AlarmActivity activity = open(note);
		// A note without a stored alarm has nothing to delete, so the delete button starts out
		// disabled.
		assertFalse(activity.findViewById(R.id.btn_delete).isEnabled());
		idle();
		// Under native graphics text is really measured, so this line count shows whether the
		// label fits on one line.
		assertEquals(1, ((Button) activity.findViewById(R.id.btn_complete)).getLineCount());

		activity.findViewById(R.id.btn_label).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_folderName)).setText("call mum");
		confirm();
		assertEquals("call mum", text(activity, R.id.alarm_text_label));

		// The target is two minutes ahead with seconds and milliseconds zeroed, because the
		// pickers set only the date, hour and minute; for example 10:31:45 becomes 10:33:00.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		activity.findViewById(R.id.btn_date).performClick();
		((DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datePicker))
				.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		confirm();
		activity.findViewById(R.id.btn_time).performClick();
		TimePicker time = (TimePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timePicker);
		time.setHour(at.get(Calendar.HOUR_OF_DAY));
		time.setMinute(at.get(Calendar.MINUTE));
		confirm();

		// A .txt file is refused with the invalid-audio message, and the shown ringtone does not
		// change to it.
		pickRingtone(activity, "file:///sdcard/notes.txt");
		assertEquals(activity.getString(R.string.msg_select_valid_audio), shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(text(activity, R.id.alarm_text_ringtone).endsWith(".txt"));
		// a music app's item: its path ends in an id
		Robolectric.setupContentProvider(Music.class, "media");
		pickRingtone(activity, "content://media/external/audio/media/42");
		assertEquals("content://media/external/audio/media/42", text(activity, R.id.alarm_text_ringtone));
		pickRingtone(activity, "file:///sdcard/ring.mp3");
		assertEquals("file:///sdcard/ring.mp3", text(activity, R.id.alarm_text_ringtone));

		activity.findViewById(R.id.btn_complete).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("call mum", Store.value(Constants.URI.CONTENT_Alarm_URI, "title", "_id = " + note));
		// The chosen ringtone URI is stored in the alarm's created_date column.
		assertEquals("file:///sdcard/ring.mp3", Store.value(Constants.URI.CONTENT_Alarm_URI, "created_date", null));
		// The division happens in SQL as an integer division, so the stored time is compared in
		// whole seconds.
		assertEquals(String.valueOf(at.getTimeInMillis() / 1000),
				Store.value(Constants.URI.CONTENT_Alarm_URI, "date_time / 1000", null));
		ScheduledAlarm alarm = scheduled().get(0);
		assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("cn.elvoza.free.service.Alarm", broadcast.getAction());
		assertEquals(note, broadcast.getLongExtra("NoteId", -1));

		// A fresh list screen marks the note's row with the alert icon because an alarm row now
		// exists for it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.notes_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_alert_icon).getVisibility());
	}

	/** A music app's provider: whatever the path, its items are audio. */
	public static class Music extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void aTimePickerPlacedInALayoutWorks() {
		// The reminder screen is used here only as a Context; the view is built from an empty
		// attribute set, and getHour reads the inner TimePicker.
		TimePickerView picker = new TimePickerView(open(-1), Robolectric.buildAttributeSet().build());
		((TimePicker) picker.findViewById(R.id.timePicker)).setHour(7);
		assertEquals(7, picker.getHour());
	}

	@Test
	public void cancelLeavesTheAlarmAndDeleteRemovesIt() {
		long note = Store.note("plan", 1, -1, 0);
		Store.alarm(note, System.currentTimeMillis() + 60000);
		AlarmActivity activity = open(note);
		// "a" is the title that Store.alarm writes.
		assertEquals("a", text(activity, R.id.alarm_text_label));
		activity.findViewById(R.id.btn_label).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_folderName)).setText("b");
		confirm();
		// Cancel finishes without saving, so the stored title is still "a" and not the edited "b".
		activity.findViewById(R.id.btn_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("a", Store.value(Constants.URI.CONTENT_Alarm_URI, "title", null));

		activity = open(note);
		// With an alarm stored, delete is enabled, and pressing it removes both the row and the
		// scheduled alarm.
		assertTrue(activity.findViewById(R.id.btn_delete).isEnabled());
		activity.findViewById(R.id.btn_delete).performClick();
		assertEquals(0, Store.count(Constants.URI.CONTENT_Alarm_URI, null));
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void alarmRingsAsANotificationThatOpensTheNote() throws Exception {
		long note = Store.note("plan", 1, -1, 0);
		Store.alarm(note, System.currentTimeMillis() + 60000);
		AlarmUtil.setAlarms(context);
		// Sending the PendingIntent delivers the alarm broadcast; idling lets its receiver post
		// the notification.
		scheduled().get(0).operation.send();
		idle();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.notification_alarm), shadowOf(notification).getContentTitle());
		assertEquals("plan", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotesViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(note, open.getLongExtra("NoteId", -1));
		// Once an alarm has rung, its row is gone from the table.
		assertNull(Store.value(Constants.URI.CONTENT_Alarm_URI, "_id", null));
	}

	@Test
	public void bootSchedulesTheFutureAlarmsEachInTurn() throws Exception {
		long now = System.currentTimeMillis();
		// The past alarm, 60 s ago, is skipped; the second note is created before the first, so
		// insertion order differs from trigger order.
		Store.alarm(Store.note("past", 1, -1, 0), now - 60000);
		long second = Store.note("second", 1, -1, 0);
		long first = Store.note("first", 1, -1, 0);
		Store.alarm(first, now + 60000);
		Store.alarm(second, now + 120000);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(1, scheduled().size());
		// Only the earliest future alarm is scheduled, at exactly its stored millisecond time.
		assertEquals(now + 60000, scheduled().get(0).triggerAtTime);
		assertEquals(first, shadowOf(scheduled().get(0).operation).getSavedIntent().getLongExtra("NoteId", -1));

		// once the first has rung, the second is set
		scheduled().get(0).operation.send();
		idle();
		assertEquals(1, scheduled().size());
		assertEquals(second, shadowOf(scheduled().get(0).operation).getSavedIntent().getLongExtra("NoteId", -1));
	}
}
