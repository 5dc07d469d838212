package cn.elvoza.free.ui.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The text field of a checklist row. It reports the delete and Enter keys with its row index, so
 * the editor can remove an empty row or start a new one.
 */
public class NoteEditText extends EditText {

	public interface OnTextViewChangeListener {
		void onEditTextDelete(NoteEditText view, int index, String text);

		void onEditTextEnter(NoteEditText view, int index, String text);

		void onTextChange(NoteEditText view, int index, boolean hasText);
	}

	private int index;

	private OnTextViewChangeListener listener;

	public NoteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setOnTextViewChangeListener(OnTextViewChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (listener != null) {
			// The first row is never reported, so the list keeps a row.
			if (keyCode == KeyEvent.KEYCODE_DEL && index != 0) {
				listener.onEditTextDelete(this, index, getText().toString());
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// No line break: the text after the cursor leaves this row for the new one.
				int cursor = Math.max(getSelectionStart(), 0);
				String rest = getText().subSequence(cursor, length()).toString();
				setText(getText().subSequence(0, cursor));
				listener.onEditTextEnter(this, index, rest);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (listener != null) {
			listener.onTextChange(this, index, text.length() > 0);
		}
	}
}
