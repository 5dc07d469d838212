/*
 * One row of a checklist: a LinearLayout that inflates the checklist item layout into itself and
 * fills its check box and NoteEditText from the constructor arguments. Callers reach both children
 * through the getters, and setFontSize turns a size index into a text appearance through
 * NotesFontUtil.TextFontSize.
 */
package cn.elvoza.free.ui.edit;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cn.elvoza.free.R;
import cn.elvoza.free.util.NotesFontUtil;

public class CheckListItem extends LinearLayout {

	Context context;
	
	CheckBox checkbox;
	
	NoteEditText edittext;

	public CheckListItem(Context context, String text, boolean checked) {
		super(context);
		this.context = context;
		inflate(context, R.layout.note_edit_checklist_item, this);

		checkbox = (CheckBox) findViewById(R.id.note_edit_checklist_item_checkBox);
		checkbox.setChecked(checked);

		edittext = (NoteEditText) findViewById(R.id.note_edit_checklist_item_editText);
		edittext.setText(text);
	}
	
	public CheckBox  getCheckBox(){
		return checkbox;
	}
	
	public NoteEditText getEditText(){
		return edittext;
	}
	
	/**
	 * fontSize is an index into NotesFontUtil.TextFontSize, not a point size.
	 */
	public void setFontSize(int fontSize) {
		edittext.setTextAppearance(context, NotesFontUtil.TextFontSize[fontSize]);
	}
	
	/**
	 * The text field reports this index back in its change callbacks, and the activity treats it
	 * as the row's child position in the list, so it has to be kept equal to that position.
	 */
	public void setIndex(int index){
		edittext.setIndex(index);
	}
}
