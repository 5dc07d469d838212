/*
 * Shows a swipeable introduction as a dialog. Touches the dialog receives go to a GestureDetector,
 * whose fling handler moves a ViewFlipper one page left or right and lights the matching dot among
 * seven indicator images. viewId is the page index shared by the flipper and the dots, and show
 * resets it to the first page. Back presses are ignored, so the start button's dismiss is the way
 * to close it.
 */
package cn.elvoza.free.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.elvoza.free.R;

public class IntroductionDialog extends Dialog {
	GestureDetector detector;
	ViewFlipper flipper;
	ImageButton startBtn;
	ImageView[] status_btns;
	/**
	 * Index of the page on screen, from 0 to the flipper's child count minus one; only show and
	 * onFling change it.
	 */
	int viewId;
	Context context;

	public IntroductionDialog(Context context) {
		super(context, R.style.DialogBackgroud);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_introduction);
		detector = new GestureDetector(this.context, new OnGestureHandler());
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		startBtn = (ImageButton) findViewById(R.id.itd_btn_start);
		startBtn.setOnClickListener(new OnStartButtonClicked());

		// setStatus indexes this array with viewId, which onFling keeps below the flipper's child
		// count.
		status_btns = new ImageView[7];
		status_btns[0] = (ImageView) findViewById(R.id.status_btn_1);
		status_btns[1] = (ImageView) findViewById(R.id.status_btn_2);
		status_btns[2] = (ImageView) findViewById(R.id.status_btn_3);
		status_btns[3] = (ImageView) findViewById(R.id.status_btn_4);
		status_btns[4] = (ImageView) findViewById(R.id.status_btn_5);
		status_btns[5] = (ImageView) findViewById(R.id.status_btn_6);
		status_btns[6] = (ImageView) findViewById(R.id.status_btn_7);
		setStatus(0);
	}

	// This onTouchEvent method override from Dialog
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog receives only touches no child view consumed, so a horizontal fling on the dialog
		// background turns the page.
		return detector.onTouchEvent(event);
	}
	
	@Override
	public void show() {
		viewId = 0;
		super.show();
		// Shown again, the pages and dots start over with the index.
		flipper.setDisplayedChild(viewId);
		setStatus(viewId);
	}
	
	@Override
	public void onBackPressed() {
		return; // disable back button
	}
	
	/**
	 * Every dot is reset to the plain image first, then only the one at id is marked, so exactly
	 * one dot is highlighted; id must be 0 to 6.
	 */
	private void setStatus(int id) {
		for (int i = 0; i < status_btns.length; i++) {
			status_btns[i].setBackgroundResource(R.drawable.introduction_btn); 
		}
		status_btns[id].setBackgroundResource(R.drawable.introduction_btn_selected); 
	}

	private class OnGestureHandler implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			// Returns true whenever horizontal travel passes 100 pixels, even on an end page where
			// nothing moves. For example, start x 400 and end x 250 give 150 and page forward,
			// while 80 pixels of travel returns false.
			boolean result = true;

			if (e1.getX() - e2.getX() > 100) { // 右から左へのフリック
				// At the last page a further leftward fling does nothing.
				if (viewId < flipper.getChildCount() - 1) {
					viewId++;
					// Animations are set before each move because the flipper keeps whatever was
					// set last, and the two directions slide opposite ways.
					flipper.setInAnimation(context, R.anim.anim_push_left_in);
					flipper.setOutAnimation(context, R.anim.anim_push_left_out);
					flipper.showNext();
					setStatus(viewId);
				}
			} else if (e1.getX() - e2.getX() < -100) { // 左から右へのフリック
				if (viewId > 0) {
					viewId--;
					flipper.setInAnimation(context, R.anim.anim_push_right_in);
					flipper.setOutAnimation(context, R.anim.anim_push_right_out);
					flipper.showPrevious();
					setStatus(viewId);
				}
			} else {
				result = false;
			}

			return result;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			return false;
		}

	}
	
	private class OnStartButtonClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			IntroductionDialog.this.dismiss();
		}
	}
}
