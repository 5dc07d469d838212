/*
 * Shows one recorded voice note as a row. The constructor reads the note's JSON content for its
 * length label, audio path and optional title, and fills the inflated layout. A tap plays the
 * recording and then a bundled chime through the shared AudioPlayer while a frame animation runs,
 * and OnPlayerComplete puts the static icon back when that run ends. A long press opens a menu
 * that plays, deletes, shares or retitles the note. Delete and retitle write to the content
 * provider row matching the bean's id, and delete then tells the registered listener.
 */
package cn.elvoza.free.ui.noteview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.util.AudioPlayer;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceItemView extends LinearLayout {
	
	private Context context;
	private NoteItemDataBean dataBean;
	private ImageView image;
	private OnPlayerComplete onPlayComplete;
	/**
	 * Taken from the image background at the start of each play, so it is null until the first
	 * tap.
	 */
	private AnimationDrawable frameAnimation;
	private TextView text;
	private String length;
	private String filePath;
	/**
	 * Built on the first long press and shown again on later ones.
	 */
	private AlertDialog.Builder menuDialog;
	private OnItemDeleteListener onItemDeleteListener;
	
	private TextView date;

	private TextView titleView;
	/**
	 * Never null once the title parse has run; an empty string means no title row is shown.
	 */
	private String title;

	public VoiceItemView(Context context, NoteItemDataBean dataBean) {
		super(context);
		this.context = context;
		this.dataBean = dataBean;
		// Inflating with this view as root attaches the layout's children here, which the
		// findViewById calls below rely on.
		inflate(context, R.layout.note_view_item_voice, this);
		image = (ImageView) findViewById(R.id.note_item_voice_image);
		View body = findViewById(R.id.note_item_voice_body);
		body.setOnClickListener(new OnVoiceBodyClicked());
		body.setOnLongClickListener(new OnVoiceLongClicked());
		text = (TextView) findViewById(R.id.note_item_voice_time);
		titleView = (TextView) findViewById(R.id.note_item_voice_title);
		
		date = (TextView) findViewById(R.id.note_view_item_date);
		// Shows the creation time relative to now, for example as a number of minutes ago.
		date.setText(DateUtils.getRelativeTimeSpanString(dataBean.getCreatedDate()));

		JSONObject json;
		// Content must hold both length and voice; if either is missing the constructor stops
		// here, and the title and length label keep their layout defaults.
		try {
			json = new JSONObject(dataBean.getContent());
			this.length = json.getString("length");
			this.filePath = json.getString("voice");
		} catch (JSONException e1) {
			return;
		}
		
		// The title key is optional, and an absent one becomes the empty string.
		try {
			this.title = json.getString("title");
			if (title == null) {
				this.title = "";
			}
		} catch (JSONException e) {
			this.title = ""; 
		}
		
		// An empty title hides the title row instead of leaving a blank line; editTitle applies
		// the same rule.
		if ("".equals(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		
		text.setText(length);
		onPlayComplete = new OnPlayerComplete();
	}
	
	
	public void setOnItemDeleteListener (OnItemDeleteListener onItemDeleteListener) {
		this.onItemDeleteListener = onItemDeleteListener;
	}
	
	private class OnPlayerComplete implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			frameAnimation.stop();
			image.setImageResource(R.drawable.voice_static);
			// Clearing the background drops the animation drawable that play() set, leaving only
			// the static icon.
			image.setBackgroundDrawable(null);
		}
	}
	
	private class OnVoiceBodyClicked implements OnClickListener {
		@Override
		public void onClick(View v) {
			play();
		}
	}

	private void play() {
		// The player is one shared instance, so a tap does nothing while any voice item is still
		// playing.
		if (!AudioPlayer.getInstance().isPlaying()) {
			image.setImageDrawable(null);
			image.setBackgroundResource(R.drawable.voice_play_animation);
			// The animation is read back from the background after setting it, since it is the
			// drawable inflated from that resource.
			frameAnimation = (AnimationDrawable) image.getBackground();
			AssetFileDescriptor afd;
			try {
				afd = context.getAssets().openFd("voice_play_finished.mp3");
			} catch (IOException e) {
				return;
			}
			
			frameAnimation.start();
			// Set before each play because AudioPlayer drops its listener whenever a run ends or
			// fails.
			AudioPlayer.getInstance().setOnCompletionListener(onPlayComplete);
			try {
				// Plays the recording first and the chime from assets second; the listener fires
				// only after both.
				AudioPlayer.getInstance().play(filePath, afd);
			} catch (IOException e) {
				// Nothing plays, so the static icon goes back.
				onPlayComplete.onCompletion(null);
			}
		}
	}
	
	private class OnVoiceLongClicked implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			if (menuDialog == null) {
				menuDialog = new AlertDialog.Builder(context);
				menuDialog.setTitle(getI18NString(R.string.title_voice));
				String[] items = { 
						getI18NString(R.string.menu_play),
						getI18NString(R.string.menu_delete),
						getI18NString(R.string.menu_send),
						getI18NString(R.string.menu_edit_title)
				};
				menuDialog.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indices follow the order of the items array above.
						if (which == 0) {
							play();
						} else if (which == 1) {
							deleteVoice();
						} else if (which == 2) {
							sendVoice();
						} else if (which == 3) {
							editTitle();
						}
						dialog.dismiss();
					}
				});
			}
			menuDialog.show();
			// Returning true consumes the long press so the normal click does not also start
			// playback.
			return true;
		}
	}

	/**
	 * Removes the audio file first, then the database row, then passes this view and its bean to
	 * the listener if one is set.
	 */
	private void deleteVoice() {
		File file = new File(this.filePath);
		if (file.exists()) {
			file.delete();
		}
		String where = "_id = " + this.dataBean.getId();
		context.getContentResolver().delete(
				Constants.URI.CONTENT_DATA_URI, where, null);
		if (onItemDeleteListener != null) {
			onItemDeleteListener.OnItemDelete(this, this.dataBean);
		}
	}
	
	/**
	 * Reads the path again from the bean's content and does nothing if that content cannot be
	 * parsed.
	 */
	private void sendVoice() {
		String file;
		try {
			JSONObject json = new JSONObject(this.dataBean.getContent());
			file = json.getString("voice");
		} catch (JSONException e) {
			return ;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("audio/mp3");
		intent.putExtra (Intent.EXTRA_STREAM, Uri.parse("file://" + file));
		// The chooser is started through the context cast to an Activity, so this view must be
		// created with an Activity context.
		Intent chooserIntent = Intent.createChooser(intent, this.getI18NString(R.string.menu_share_voice));
		((Activity)context).startActivityForResult(chooserIntent, 1);
	}
	
	private String getI18NString(int id) {
		return getResources().getString(id);
	}
	
	/**
	 * Reuses the folder-name dialog layout as a one-field editor for the title.
	 */
	private void editTitle () {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout layout = (LinearLayout) inflater
				.inflate(R.layout.dialog_folder, null);
		builder.setView(layout);
		
		builder.setTitle(getResources().getString(R.string.title_edit_voice_title));
		
		final EditText editText = (EditText) layout.findViewById(R.id.dialog_folderName);
		editText.setText(title);
		// Preselects the current title so typing replaces it.
		editText.selectAll();
				
		builder.setPositiveButton(getResources().getString(R.string.btn_confirm),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					title = editText.getText().toString();
					if ("".equals(title)) {
						titleView.setVisibility(View.GONE);
					} else {
						titleView.setText(title);
						titleView.setVisibility(View.VISIBLE);
					}
					
					// Rebuilds the whole content object, carrying over length and voice from the
					// constructor, so the stored row keeps all three keys.
					JSONObject json = new JSONObject();
					try {
						json.put("length", length);
						json.put("voice", filePath);
						json.put("title", title);
						dataBean.setContent(json.toString());
						String where = "_id = " + dataBean.getId();
						// Writes the bean's updated values to the row matching its id.
						context.getContentResolver().update(Constants.URI.CONTENT_DATA_URI,
								dataBean.getContentValues(), where, null);
					} catch (JSONException e) {
					}
				}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.btn_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
		});

		builder.show();
	}
}
