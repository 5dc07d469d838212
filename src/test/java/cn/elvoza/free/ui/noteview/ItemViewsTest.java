/*
 * Robolectric tests of the item views that NotesViewActivity puts in its body for data types 1 to
 * 4, which are text, checklist, image and voice. Each test stores a note and its items through
 * Store and opens the activity on that note. It then acts on an item by a click, or by a long
 * press through menu(), and checks the result in started intents, provider rows, files, the icon
 * drawables and the AudioPlayer singleton. The read-aloud tests start TTSService by hand from the
 * request the view sent, then drive the shadowed TextToSpeech engine through its callbacks. The
 * note and item fields hold the ids that started() and readAloud() compare with the intent extras,
 * so a test that stores several items must set item before each check.
 */
package cn.elvoza.free.ui.noteview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.Finger;
import cn.elvoza.free.R;
import cn.elvoza.free.Store;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.service.TTSService;
import cn.elvoza.free.ui.edit.NoteEditCheckListActivity;
import cn.elvoza.free.ui.edit.NoteEditTextActivity;
import cn.elvoza.free.util.AudioPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ItemViewsTest {

	private NotesViewActivity activity;
	private LinearLayout body;
	/**
	 * Ids from the last show(), or set by the test; started() and readAloud() compare the NoteId
	 * and dataId extras with them.
	 */
	private long note;
	private long item;

	@Before
	public void mountStorage() {
		// read-aloud files go to the device's card, as on a phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens the note screen on a note holding one item. */
	private View show(int dataType, String content) {
		// The rows are stored before the activity is built, because the activity fills its body
		// while being set up.
		note = Store.note("n", 1, -1, 0);
		item = Store.item(note, dataType, content);
		open();
		// The note holds a single item, so that item's view is the body's first child.
		return body.getChildAt(0);
	}

	private void open() {
		// setup() runs the activity through create, start and resume, so body already holds the
		// item views when it returns.
		activity = Robolectric.buildActivity(NotesViewActivity.class,
				new Intent().putExtra("NoteId", note)).setup().get();
		body = (LinearLayout) activity.findViewById(R.id.note_view_body);
	}

	private static void idle() {
		// Runs whatever is queued on the main looper now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void play(long millis) {
		// Moves the main looper's clock forward and runs what comes due, so timed playback can
		// end: 600 ms is past the 500 ms length the voice tests give every MediaPlayer source.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Long press as a finger does: only the item's menu shows; pick an entry. */
	private void menu(View target, int entry) {
		Finger.hold(activity, target);
		// A long press must not also count as a click, so it starts no screen and plays no audio.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(AudioPlayer.getInstance().isPlaying());
		// The entry is the row position as clickOnItem counts it. For text and checklist items the
		// tests use 1 to edit, 2 to delete and 3 to send. For image and voice items they use 1 to
		// delete and 2 to send, and for voice 3 to rename.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	private Intent started(Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so successive calls check
		// successive starts in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		assertEquals(note, intent.getLongExtra("NoteId", -1));
		assertEquals(item, intent.getLongExtra("dataId", -1));
		return intent;
	}

	private Intent shared() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Sharing goes through a chooser; the ACTION_SEND wrapped inside it carries the payload.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private void assertDeleted(View view) {
		// A null selection counts every data row, so this only holds because each test that calls
		// it stored one item.
		assertEquals(0, Store.count(Constants.URI.CONTENT_DATA_URI, null));
		assertEquals(0, body.getChildCount());
		// The view must also be detached, not only missing from the body.
		assertNull(view.getParent());
	}

	@Test
	public void textItemShowsEditsDeletesAndSends() {
		View view = show(1, "buy bread");
		TextView text = (TextView) view.findViewById(R.id.note_view_item_text);
		assertEquals("buy bread", text.getText().toString());
		// The text is shown at the normal font-size dimension, within a tolerance of 0.01.
		assertEquals(activity.getResources().getDimension(R.dimen.text_font_size_normal),
				text.getTextSize(), 0.01);

		text.performClick();
		started(NoteEditTextActivity.class);
		menu(text, 1);
		started(NoteEditTextActivity.class);
		menu(text, 3);
		assertEquals("buy bread", shared().getStringExtra(Intent.EXTRA_TEXT));
		// Delete is done last, because it removes the view that the earlier menus open from.
		menu(text, 2);
		assertDeleted(view);
	}

	@Test
	public void checklistItemShowsEditsDeletesAndSends() {
		// Checklist content is a JSON array of checked/text pairs, shown as one CheckBox per entry
		// in order.
		View view = show(2, "[{\"checked\":true,\"text\":\"milk\"},{\"checked\":false,\"text\":\"eggs\"}]");
		LinearLayout list = (LinearLayout) view.findViewById(R.id.note_view_item_checklist);
		assertEquals(2, list.getChildCount());
		assertTrue(((CheckBox) list.getChildAt(0)).isChecked());
		assertFalse(((CheckBox) list.getChildAt(1)).isChecked());
		assertEquals("eggs", ((CheckBox) list.getChildAt(1)).getText().toString());

		list.performClick();
		started(NoteEditCheckListActivity.class);
		menu(list, 1);
		started(NoteEditCheckListActivity.class);
		menu(list, 3);
		// The shared text is each entry's text followed by a space, whatever its check state:
		// "milk " + "eggs " gives "milk eggs ".
		assertEquals("milk eggs ", shared().getStringExtra(Intent.EXTRA_TEXT));
		menu(list, 2);
		assertDeleted(view);
	}

	@Test
	public void imageItemViewsDeletesWithItsFilesAndSends() throws Exception {
		File image = Store.file("image", ".jpg");
		File preview = Store.file("preview", ".jpg");
		// Image content is JSON holding a preview path and an image path; both files exist so the
		// delete below can be seen removing them.
		View view = show(3, "{\"preview\":\"" + preview + "\",\"image\":\"" + image + "\"}");
		View picture = view.findViewById(R.id.note_view_item_image);

		picture.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The click views the full image file, not the preview.
		assertEquals(Uri.fromFile(image), intent.getData());
		menu(picture, 2);
		assertEquals(Uri.fromFile(image), shared().getParcelableExtra(Intent.EXTRA_STREAM));
		menu(picture, 1);
		assertDeleted(view);
		assertFalse(image.exists());
		assertFalse(preview.exists());
	}

	@Test
	public void voiceItemPlaysThenTheChimeAndKeepsItsTitle() throws Exception {
		// Every MediaPlayer source reports a 500 ms length, so the recording ends within the first
		// 600 ms and the chime within the next 600 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		File voice = Store.file("voice", ".amr");
		View view = show(4, "{\"length\":\"0:03\",\"voice\":\"" + voice + "\",\"title\":\"\"}");
		View voiceBody = view.findViewById(R.id.note_item_voice_body);
		ImageView icon = (ImageView) view.findViewById(R.id.note_item_voice_image);
		TextView title = (TextView) view.findViewById(R.id.note_item_voice_title);
		assertEquals("0:03", ((TextView) view.findViewById(R.id.note_item_voice_time)).getText().toString());
		// With an empty title the title view is hidden, and the stored length string is shown as
		// is.
		assertEquals(View.GONE, title.getVisibility());

		voiceBody.performClick();
		// Playback runs the icon's AnimationDrawable background; when all sound ends the
		// background is cleared and the icon goes back to voice_static.
		assertTrue(((AnimationDrawable) icon.getBackground()).isRunning());
		play(600);
		// the voice file is done, the chime plays
		assertTrue(AudioPlayer.getInstance().isPlaying());
		play(600);
		assertFalse(AudioPlayer.getInstance().isPlaying());
		assertEquals(R.drawable.voice_static, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertNull(icon.getBackground());

		menu(voiceBody, 3);
		EditText editText = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_folderName);
		editText.setText("shopping");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("shopping", title.getText().toString());
		// Renaming rewrites the stored JSON, and the voice path and length must come through
		// unchanged.
		JSONObject json = new JSONObject(Store.value(Constants.URI.CONTENT_DATA_URI, "content", null));
		assertEquals("shopping", json.getString("title"));
		assertEquals(voice.getPath(), json.getString("voice"));
		assertEquals("0:03", json.getString("length"));

		menu(voiceBody, 2);
		assertEquals(Uri.parse("file://" + voice), shared().getParcelableExtra(Intent.EXTRA_STREAM));
		menu(voiceBody, 1);
		assertDeleted(view);
		assertFalse(voice.exists());
	}

	@Test
	public void aVoiceThatCannotBePlayedStopsItsAnimation() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		File lost = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lost.amr");
		// Loading this path throws IOException, so the animation must already be stopped right
		// after the click, with no idling.
		ShadowMediaPlayer.addException(DataSource.toDataSource(lost.getPath()), new IOException());
		View view = show(4, "{\"length\":\"0:03\",\"voice\":\"" + lost + "\",\"title\":\"\"}");
		view.findViewById(R.id.note_item_voice_body).performClick();
		assertNull(((ImageView) view.findViewById(R.id.note_item_voice_image)).getBackground());

		// the recording plays, the chime after it fails
		DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
		ShadowMediaPlayer.addException(DataSource.toDataSource("chime"), new IOException());
		// show() stores a new note and item and opens a new activity; the earlier activity stays
		// as it was.
		view = show(4, "{\"length\":\"0:03\",\"voice\":\"" + Store.file("voice", ".amr") + "\",\"title\":\"\"}");
		view.findViewById(R.id.note_item_voice_body).performClick();
		play(600);
		assertNull(((ImageView) view.findViewById(R.id.note_item_voice_image)).getBackground());
		assertFalse(AudioPlayer.getInstance().isPlaying());
	}

	/** Runs the read-aloud service the view started, with the engine answering as given. */
	private Intent readAloud(View readIcon, boolean languageAvailable) {
		// The click shows a dialog and requests TTSService with dataId, content and locale extras.
		readIcon.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TTSService.class.getName(), request.getComponent().getClassName());
		assertEquals(item, request.getLongExtra("dataId", -1));
		if (languageAvailable) {
			// Unless the request's locale is registered, the shadowed engine reports the language
			// as unavailable.
			ShadowTextToSpeech.addLanguageAvailability(new Locale(request.getStringExtra("locale")));
		}
		// Robolectric does not run requested services, so the service is built from the same
		// intent and started with flags 0 and startId 1.
		Robolectric.buildService(TTSService.class, request).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The synthesis result is set before onInit fires, so it is in place when the engine
		// reports ready.
		shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		// Whether or not the language was available, the dialog is closed and the engine is shut
		// down.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(tts).isShutdown());
		return request;
	}

	@Test
	public void textIsReadAloudFromTheSpokenFile() {
		View view = show(1, "buy bread");
		ImageView icon = (ImageView) view.findViewById(R.id.note_view_item_text_animation);
		Intent request = readAloud(icon, true);
		assertEquals("buy bread", request.getStringExtra("content"));
		assertEquals(Locale.getDefault().getLanguage(), request.getStringExtra("locale"));
		File spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile();
		assertTrue(spoken.exists());
		// The spoken file is named after the item id: item 7 gives "7.wav".
		assertEquals(item + ".wav", spoken.getName());

		assertTrue(((AnimationDrawable) icon.getBackground()).isRunning());
		// After 2000 ms the spoken file has played out; the animation is cleared and the icon is
		// back to read_text_1.
		play(2000);
		assertNull(icon.getBackground());
		assertEquals(R.drawable.read_text_1, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void checklistIsReadAsNumberedItems() {
		View view = show(2, "[{\"checked\":true,\"text\":\"milk\"},{\"checked\":false,\"text\":\"eggs\"}]");
		ImageView icon = (ImageView) view.findViewById(R.id.note_view_item_text_animation);
		readAloud(icon, true);
		// Entries are numbered from 1 as "n, text" and each ends with "。", whatever its check
		// state.
		assertEquals("1, milk。2, eggs。", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
				.getLastSynthesizeToFileText());
		play(2000);
		assertFalse(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void aLanguageTheEngineCannotSpeakEndsInAToast() {
		View view = show(1, "buy bread");
		readAloud(view.findViewById(R.id.note_view_item_text_animation), false);
		// An unavailable language ends in the msg_can_not_read toast, and nothing plays.
		assertEquals(activity.getString(R.string.msg_can_not_read), ShadowToast.getTextOfLatestToast());
		assertFalse(AudioPlayer.getInstance().isPlaying());
	}

	@Test
	public void aFailedReadLeavesTheNextReadToItsOwnItem() {
		// The note holds two items, a checklist and a text. The first read fails and the second
		// succeeds; once playback ends, neither icon may still hold its animation.
		note = Store.note("n", 1, -1, 0);
		long checklist = Store.item(note, 2, "[{\"checked\":false,\"text\":\"milk\"}]");
		long text = Store.item(note, 1, "buy bread");
		open();
		ImageView checklistIcon = null, textIcon = null;
		// The icons are told apart by view class rather than by position, so the test does not
		// depend on the body's order.
		for (int i = 0; i < body.getChildCount(); i++) {
			ImageView icon = (ImageView) body.getChildAt(i).findViewById(R.id.note_view_item_text_animation);
			if (body.getChildAt(i) instanceof TextItemView) {
				textIcon = icon;
			} else {
				checklistIcon = icon;
			}
		}
		// item is set before each read, because readAloud() checks dataId against it.
		item = checklist;
		readAloud(checklistIcon, false);
		item = text;
		readAloud(textIcon, true);
		play(2000);
		assertNull(checklistIcon.getBackground());
		assertNull(textIcon.getBackground());
	}
}
