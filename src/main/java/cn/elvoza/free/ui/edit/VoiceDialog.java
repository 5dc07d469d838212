/*
 * A Dialog that uses the DialogBackgroud style and sets the dialog_voice layout as its content
 * when it is created.
 */
package cn.elvoza.free.ui.edit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;

import cn.elvoza.free.R;

public class VoiceDialog extends Dialog {

	AnimationDrawable frameAnimation;

	public VoiceDialog(Context context) {
		super(context, R.style.DialogBackgroud);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_voice);

	}
}
