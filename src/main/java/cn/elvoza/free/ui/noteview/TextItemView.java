/*
 * Shows one stored text entry: the text, styled by its font size index, under a line with its
 * relative creation time and stored locale. Tapping the text opens the text editor. Tapping the
 * icon, or choosing read from the long-press menu, hands the whole content to the speech service.
 * A receiver registered for each request waits for the service's broadcast. It then either plays
 * the returned audio file through the shared player with an animated icon or shows a toast, and in
 * both cases unregisters itself and closes the wait dialog. The player's completion callback
 * restores the static icon.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.service.TTSService;
import cn.elvoza.free.ui.edit.NoteEditTextActivity;
import cn.elvoza.free.util.AudioPlayer;
import cn.elvoza.free.util.NotesFontUtil;

import java.io.IOException;
import java.util.Locale;

public class TextItemView extends LinearLayout {
	
	private Context context;
	private NoteItemDataBean dataBean;
	private TextView date;
	private TextView text;
	private ImageView image;
	/**
	 * Animated icon background. It is set only once play has run, and OnPlayerComplete stops it.
	 */
	private AnimationDrawable animation;
	/**
	 * Wait dialog shown during speech preparation. The receiver dismisses it and clears this
	 * field.
	 */
	private ProgressDialog dialog;
	/**
	 * Long-press menu, built once and reused.
	 */
	private AlertDialog.Builder menuDialog;
	/**
	 * Registered for each read request and unregistered by the first broadcast it receives.
	 */
	private LoadTTSReceiver receiver;
	private OnPlayerComplete playComplete;
	private OnItemDeleteListener deleteListener;
	
	public TextItemView(Context context, NoteItemDataBean data){
		super(context);
		
		//holder data.
		this.context = context;
		this.dataBean = data;
		
		//inflate layout
		inflate(context, R.layout.note_view_item_text, this);
		this.date = (TextView)findViewById(R.id.note_view_item_date);
		this.text = (TextView)findViewById(R.id.note_view_item_text);
		this.text.setOnClickListener(new OnTextClickedListener());
		this.image = (ImageView)findViewById(R.id.note_view_item_text_animation);
		this.image.setOnClickListener(new OnReadImageClickedListener());
		// Example: an entry created an hour ago with locale "en" shows "1 hour ago  en", with two
		// spaces between the parts.
		this.date.setText(DateUtils.getRelativeTimeSpanString(dataBean.getCreatedDate()) + "  " + dataBean.getLocale());
		this.text.setText(dataBean.getContent());
		this.text.setOnLongClickListener(new OnTextLongClicked());
		
		// The font size index must lie within NotesFontUtil.TextFontSize.
		this.text.setTextAppearance(context, NotesFontUtil.TextFontSize[dataBean.getFontSize()]);
		
		receiver = new LoadTTSReceiver();
		playComplete = new OnPlayerComplete();
	}
	
	public void setOnItemDeleteListener(OnItemDeleteListener listener){
		deleteListener = listener;
	}
	
	/**
	 * Replaces the static icon with the animated background and starts it. It then plays the file
	 * through the shared player, whose completion listener is pointed at this view so this icon is
	 * restored when the file ends.
	 */
	private void play(String path) {
		image.setImageDrawable(null);
		image.setBackgroundResource(R.drawable.read_text_animation);
		animation = (AnimationDrawable) image.getBackground();
		animation.start();

		AudioPlayer.getInstance().setOnCompletionListener(playComplete);
		try {
			AudioPlayer.getInstance().play(path);
		} catch (IOException e) {
			// Nothing plays, so the static icon goes back.
			playComplete.onCompletion(null);
		}
	}

	private void openEditActivity() {
		Intent notesView = new Intent(context, NoteEditTextActivity.class);
		notesView.putExtra("NoteId", dataBean.getNoteId());
		notesView.putExtra("dataId", dataBean.getId());
		context.startActivity(notesView);
	}
	
	private void readText() {
		// Ignored while the shared player is playing. Otherwise the dialog, the receiver
		// registration and the service request start together, and only the service's broadcast
		// ends the first two.
		if (!AudioPlayer.getInstance().isPlaying()) {
			dialog = ProgressDialog.show(context,
					getI18NString(R.string.title_wait),
					getI18NString(R.string.dialog_prepare_read));
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.elvoza.service.TTSService");
			context.registerReceiver(receiver, filter);

			Intent intent = new Intent(context, TTSService.class);

			// The stored content is sent as it is, without the numbering the checklist view adds.
			intent.putExtra("content", dataBean.getContent());
			// The device's language code, lower-cased, picks the speech language, not the locale
			// stored with the entry.
			String lt = Locale.getDefault().getLanguage().toLowerCase();
			intent.putExtra("locale", lt);
			intent.putExtra("dataId", dataBean.getId());

			context.startService(intent);
		}
	}
	
	/**
	 * Deletes the row by its _id, then passes this view and its data to the delete listener, if
	 * one is set.
	 */
	private void deleteItem() {
		String where = "_id = " + dataBean.getId();

		context.getContentResolver().delete(Constants.URI.CONTENT_DATA_URI,
				where, null);
		
		if(deleteListener != null){
			deleteListener.OnItemDelete(this, this.dataBean);
		}
	}
	
	private void sendText(){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Text");
		// Shares the stored content unchanged. The chooser launch below needs the context to be an
		// Activity.
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, dataBean.getContent());
		Intent choose = Intent.createChooser(shareIntent, getI18NString(R.string.menu_share_text));
		((Activity)context).startActivityForResult(choose, 1);
	}
	
	private String getI18NString(int resId){
		return this.getResources().getString(resId);
	}
	
	private class LoadTTSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only status "ok" comes with a playable path in the "file" extra. Any other status,
			// or none, shows a toast.
			final String status = intent.getStringExtra("status");
			if ("ok".equals(status)) {
				String path = intent.getStringExtra("file");
				TextItemView.this.play(path);
			} else {
				Toast.makeText(context, getI18NString(R.string.msg_can_not_read), Toast.LENGTH_SHORT)
						.show();
			}
			// Unregistering here makes each registration serve exactly one reply, matching the
			// register call in readText.
			context.unregisterReceiver(receiver);
			if(dialog != null){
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
			image.setImageResource(R.drawable.read_text_1);
			image.setBackgroundDrawable(null);
		}
	}
	
	private class OnReadImageClickedListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			readText();
		}
	}
	
	private class OnTextClickedListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			openEditActivity();
		}
	}
	
	private class OnTextLongClicked implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// The menu order fixes the which index: 0 reads, 1 edits, 2 deletes, and anything else
			// sends.
			if(menuDialog == null){
				menuDialog = new AlertDialog.Builder(context);
				
				menuDialog.setTitle(getI18NString(R.string.title_text));
				String[] menuStrings = new String[]{getI18NString(R.string.menu_read), getI18NString(R.string.menu_edit), getI18NString(R.string.menu_delete), getI18NString(R.string.menu_send)};
				
				menuDialog.setItems(menuStrings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							readText();
						}else if(which == 1){
							openEditActivity();
						}else if(which == 2){
							deleteItem();
						}else{
							sendText();
						}
						dialog.dismiss();
					}
				});
			}
			menuDialog.show();
			// Returning true consumes the long press, so the text's click listener does not also
			// open the editor.
			return true;
		}
	}
	
}
