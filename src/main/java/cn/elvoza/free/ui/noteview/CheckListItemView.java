/*
 * Shows one stored checklist entry as a row: its creation time relative to now, one check box per
 * JSON item, and a read-aloud icon. Tapping the list opens the checklist editor, and a long press
 * offers read, edit, delete and send. Reading aloud shows a progress dialog, registers a receiver
 * and starts the speech service. When the service broadcasts back, the receiver either plays the
 * returned file through the shared audio player with an animated icon or shows a toast, then
 * unregisters itself and closes the dialog. The player's completion callback stops the animation
 * and restores the static icon.
 */
package cn.elvoza.free.ui.noteview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.service.TTSService;
import cn.elvoza.free.ui.edit.NoteEditCheckListActivity;
import cn.elvoza.free.util.AudioPlayer;
import cn.elvoza.free.util.NotesFontUtil;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListItemView extends LinearLayout {

	private Context context;
	private NoteItemDataBean dataBean;
	private TextView date;
	private LinearLayout checklist;
	private ImageView playImage;
	/**
	 * Animated background of the play icon. It is set only once play has run, and OnPlayerComplete
	 * stops it.
	 */
	private AnimationDrawable animation;
	/**
	 * Progress dialog shown while the speech service prepares audio. The receiver dismisses it and
	 * clears this field.
	 */
	private ProgressDialog dialog;
	/**
	 * Built on the first long press and reused for every later one.
	 */
	private AlertDialog.Builder menuDialog;
	/**
	 * Registered for each read request and unregistered by the first broadcast it receives.
	 */
	private LoadTTSReceiver receiver;
	private OnPlayerComplete playComplete;
	private OnItemDeleteListener onItemDeleteListener;

	public CheckListItemView(Context context, NoteItemDataBean data)
			throws JSONException {
		super(context);

		this.context = context;
		this.dataBean = data;

		// Inflates the layout into this view itself, so the lookups below search this row's own
		// children.
		inflate(context, R.layout.note_view_item_checklist, this);

		this.date = (TextView) findViewById(R.id.note_view_item_date);
		checklist = (LinearLayout) findViewById(R.id.note_view_item_checklist);
		playImage = (ImageView) findViewById(R.id.note_view_item_text_animation);
		playImage.setOnClickListener(new OnReadImageClicked());

		this.date.setText(DateUtils.getRelativeTimeSpanString(dataBean
				.getCreatedDate()));

		// Content is a JSON array of objects with a boolean "checked" and a string "text". A
		// malformed array or item makes the constructor throw JSONException.
		JSONArray jsonArray = new JSONArray(data.getContent());
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = (JSONObject) jsonArray.get(i);
			CheckBox checkbox = new CheckBox(context);
			checkbox.setChecked(json.getBoolean("checked"));
			checkbox.setText(json.getString("text"));
			// The boxes only show the stored state; taps on the list open the editor instead.
			checkbox.setClickable(false);
			checkbox.setButtonDrawable(R.drawable.note_view_checkbox);
			checkbox.setTextAppearance(context, R.style.TextDefault);
			// The second call applies the size style chosen by the item's font size index on top
			// of the default style. The index must lie within NotesFontUtil.TextFontSize.
			checkbox.setTextAppearance(context,
					NotesFontUtil.TextFontSize[dataBean.getFontSize()]);
			checklist.addView(checkbox);
		}

		checklist.setOnClickListener(new OnCheckListClicked());
		checklist.setOnLongClickListener(new OnCheckListLongClicked());

		// Both listener objects are created once and reused for every read and every playback.
		receiver = new LoadTTSReceiver();
		playComplete = new OnPlayerComplete();
	}
	
	public void setOnItemDeleteListener(OnItemDeleteListener listener){
		this.onItemDeleteListener = listener;
	}

	/**
	 * Swaps the static icon for the animated background and starts it. It then plays the file
	 * through the shared player, pointing the player's completion listener at this view so this
	 * icon is restored when the file ends.
	 */
	private void play(String path) {
		playImage.setImageDrawable(null);
		playImage.setBackgroundResource(R.drawable.read_text_animation);
		animation = (AnimationDrawable) playImage.getBackground();
		animation.start();

		AudioPlayer.getInstance().setOnCompletionListener(playComplete);
		try {
			AudioPlayer.getInstance().play(path);
		} catch (IOException e) {
			// Nothing plays, so the static icon goes back.
			playComplete.onCompletion(null);
		}
	}

	private void readText() {
		// While the shared player is busy, a read request is ignored, whichever view started the
		// current playback.
		if (!AudioPlayer.getInstance().isPlaying()) {
			dialog = ProgressDialog.show(context,
					getNLSString(R.string.title_wait),
					getNLSString(R.string.dialog_prepare_read));
			IntentFilter filter = new IntentFilter();
			// The receiver hears only broadcasts carrying this action.
			filter.addAction("cn.elvoza.service.TTSService");
			context.registerReceiver(receiver, filter);

			Intent intent = new Intent(context, TTSService.class);

			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(dataBean.getContent());
			} catch (JSONException e1) {
				return;
			}
			// numbered items, each ended by an ideographic full stop
			StringBuilder sb = new StringBuilder();
			// Example: items "milk" and "eggs" become "1, milk。2, eggs。". An unreadable entry
			// stops the loop, and the text built so far is still sent.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = null;
				try {
					json = (JSONObject) jsonArray.get(i);
				} catch (JSONException e) {
					break;
				}
				sb.append(i + 1);
				sb.append(", ");
				try {
					sb.append(json.getString("text"));
				} catch (JSONException e) {
					break;
				}
				sb.append("。");
			}
			intent.putExtra("content", sb.toString());
			// The device's language code, lower-cased, tells the service which language to speak.
			String lt = Locale.getDefault().getLanguage().toLowerCase();
			intent.putExtra("locale", lt);
			intent.putExtra("dataId", dataBean.getId());

			context.startService(intent);
		}

	}

	private void openEditActivity() {
		Intent notesView = new Intent(context, NoteEditCheckListActivity.class);
		notesView.putExtra("NoteId", dataBean.getNoteId());
		notesView.putExtra("dataId", dataBean.getId());
		context.startActivity(notesView);
	}

	/**
	 * Removes the row from the content provider by its _id, then passes this view and its data to
	 * the delete listener, if one is set.
	 */
	private void deleteItem() {
		String where = "_id = " + dataBean.getId();
		context.getContentResolver().delete(Constants.URI.CONTENT_DATA_URI,
				where, null);
		if(onItemDeleteListener != null){
			onItemDeleteListener.OnItemDelete(this, dataBean);
		}
	}

	/**
	 * Joins the item texts with a space after each, ignoring checked state, so "milk" and "eggs"
	 * give "milk eggs ". The result is offered through a share chooser, whose launch needs the
	 * context to be an Activity. A JSON error sends nothing.
	 */
	private void sendText() {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray jsonArray = new JSONArray(dataBean.getContent());
			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject json = (JSONObject) jsonArray.get(i);
				sb.append(json.getString("text"));
				sb.append(" ");
			}
		} catch (JSONException e) {
			return;
		}

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Text");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		Intent choose = Intent.createChooser(shareIntent,
				getNLSString(R.string.menu_share_checklist));
		((Activity) context).startActivityForResult(choose, 1);
	}

	private String getNLSString(int resId) {
		return getResources().getString(resId);
	}

	private class OnReadImageClicked implements OnClickListener {
		@Override
		public void onClick(View v) {
			readText();
		}
	}

	private class OnCheckListClicked implements OnClickListener {
		@Override
		public void onClick(View v) {
			openEditActivity();
		}
	}

	private class OnCheckListLongClicked implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// The menu order fixes the which index: 0 reads, 1 edits, 2 deletes, and anything else
			// sends.
			if (menuDialog == null) {
				menuDialog = new AlertDialog.Builder(context);

				menuDialog.setTitle(getNLSString(R.string.title_checklist));
				String[] menuStrings = new String[] {
						getNLSString(R.string.menu_read),
						getNLSString(R.string.menu_edit),
						getNLSString(R.string.menu_delete),
						getNLSString(R.string.menu_send) };

				menuDialog.setItems(menuStrings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									readText();
								} else if (which == 1) {
									openEditActivity();
								} else if (which == 2) {
									deleteItem();
								} else {
									sendText();
								}
								dialog.dismiss();
							}
						});
			}
			menuDialog.show();
			// Returning true consumes the long press, so the plain click listener does not also
			// open the editor.
			return true;
		}
	}

	private class LoadTTSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only status "ok" comes with a playable path in the "file" extra. Any other status,
			// or none, shows a toast.
			final String status = intent.getStringExtra("status");
			if ("ok".equals(status)) {
				String path = intent.getStringExtra("file");
				CheckListItemView.this.play(path);
			} else {
				Toast.makeText(context,
						getNLSString(R.string.msg_can_not_read),
						Toast.LENGTH_SHORT).show();
			}
			// Unregistering here makes each registration serve exactly one reply, matching the
			// register call in readText.
			context.unregisterReceiver(receiver);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

	}

	private class OnPlayerComplete implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Stops the animation, puts the static icon back as the image and clears the animated
			// background.
			animation.stop();
			playImage.setImageResource(R.drawable.read_text_1);
			playImage.setBackgroundDrawable(null);
		}
	}

}
