package cn.elvoza.free.ui.noteview;

import android.view.View;

/**
 * 
 * be invoked when ItemView was deleted
 */
public interface OnItemDeleteListener {
	/**
	 * Called after the item's row has been deleted. In the item views, obj is that item's
	 * NoteItemDataBean.
	 */
	public void OnItemDelete(View itemView, Object obj);

}
