/*
 * Shows one stored image entry: its creation time relative to now and a preview bitmap decoded
 * from a file path. The content is a JSON object whose "preview" and "image" fields hold the
 * preview and full-size file paths. A tap opens the full image in an external viewer. A long press
 * offers view, delete and send. Delete removes both files and the database row, then notifies the
 * delete listener.
 */
package cn.elvoza.free.ui.noteview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemDataBean;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageItemView extends LinearLayout {
	
	private Context context;
	private TextView date;
	private ImageView image;
	/**
	 * Built on the first long press and reused afterwards.
	 */
	private AlertDialog.Builder menuDialog;
	
	private NoteItemDataBean dataBean;
	private OnItemDeleteListener onItemDeleteListener;
	
	/**
	 * File paths read from the content JSON. The preview is read first, so a missing "image" key
	 * leaves only fullImg unset.
	 */
	private String fullImg;
	private String previewImg;

	public ImageItemView(Context context, NoteItemDataBean data) {
		super(context);
		
		this.context = context;
		this.dataBean = data;
		
		inflate(context, R.layout.note_view_item_image, this);
		this.date = (TextView)findViewById(R.id.note_view_item_date);
		this.image = (ImageView)findViewById(R.id.note_view_item_image);
		this.image.setOnClickListener(new OnImageClicked());
		this.image.setOnLongClickListener(new OnImageLongClicked());
		
		this.date.setText(DateUtils.getRelativeTimeSpanString(dataBean.getCreatedDate()));
		
		// A missing key or malformed JSON is logged, and the image view keeps whatever its layout
		// set.
		try {
			final JSONObject obj = new JSONObject(data.getContent());
			this.previewImg = obj.getString("preview");
			this.fullImg = obj.getString("image");
			this.image.setImageBitmap(BitmapFactory.decodeFile(previewImg));
		} catch (JSONException e) {
			Log.e("", e.getMessage(), e);
		}
	}
	
	public NoteItemDataBean getDataBean(){
		return this.dataBean;
	}
	
	public String getFullImage(){
		return this.fullImg;
	}
	
	public String getPreviewImage(){
		return this.previewImg;
	}

	private void viewImage() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK allows the viewer to start even when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Uri uri = Uri.fromFile(new File(getFullImage()));

		intent.setDataAndType(uri, "image/*");
		context.startActivity(intent);
	}

	private void deleteImage() {

		// Both files are removed before the row; a file that no longer exists is skipped.
		final File f = new File(this.previewImg);
		if(f.exists()){
			f.delete();
		}
		final File f2 = new File(this.fullImg);
		if(f2.exists()){
			f2.delete();
		}
		
		// Deletes the row by its _id, then passes this view and its data to the listener, if one
		// is set.
		String where = "_id = " + dataBean.getId();

		context.getContentResolver().delete(Constants.URI.CONTENT_DATA_URI,
				where, null);
		
		if(onItemDeleteListener != null){
			onItemDeleteListener.OnItemDelete(this, dataBean);
		}
	}
	
	private void sendImage(){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		Uri uri = Uri.parse("file://" + this.fullImg);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		Intent choose = Intent.createChooser(shareIntent, getI18NString(R.string.menu_share_image));
		((Activity)context).startActivityForResult(choose, 1);		
	}
	
	private String getI18NString(int resId){
		return this.getResources().getString(resId);
	}
	
	public void setOnItemDeleteListener(OnItemDeleteListener listener){
		this.onItemDeleteListener = listener;
	}
	
	private class OnImageClicked implements OnClickListener {
		@Override
		public void onClick(View v) {
			viewImage();
		}
	}
	
	private class OnImageLongClicked implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// The menu order fixes the which index: 0 views, 1 deletes, and anything else sends.
			if (menuDialog == null) {
				menuDialog = new AlertDialog.Builder(context);

				menuDialog.setTitle(getI18NString(R.string.title_image));
				String[] menuStrings = new String[] {getI18NString(R.string.menu_view), getI18NString(R.string.menu_delete),getI18NString(R.string.menu_send)};

				menuDialog.setItems(menuStrings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									viewImage();
								} else if(which == 1){
									deleteImage();
								}else{
									sendImage();
								}
								dialog.dismiss();
							}
						});
			}
			menuDialog.show();
			// Returning true consumes the long press, so the tap listener does not also open the
			// viewer.
			return true;
		}
	}

}
