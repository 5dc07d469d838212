package cn.elvoza.free.data;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import cn.elvoza.free.ui.ListItemView;

/**
 * The notes list's adapter: a ListItemView a row, requeried when the note table changes.
 */
public class NotesListAdapter extends CursorAdapter {

	public NotesListAdapter(Context context) {
		super(context, null, true);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new ListItemView(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((ListItemView) view).bind(context, new NoteItemBean(cursor));
	}
}
