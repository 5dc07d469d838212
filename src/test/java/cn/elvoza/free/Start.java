/*
 * Launches MainActivity through Robolectric's full setup, prints the visible view tree of its
 * window to standard output with each TextView's text, and renders that window into a bitmap saved
 * as a PNG. If a dialog is still showing after setup, its tree is printed as well, and it is
 * painted centred over a dimmed screen in the same bitmap. The recursive print helper walks each
 * tree depth first.
 */
package cn.elvoza.free;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvoza.free.ui.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app's launcher activity as Android would, prints what the screen shows
 * and writes it to target/screen.png. Run with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// setup() drives the activity through create, start, resume and visible, so the decor view
		// has been laid out and its width and height can size the bitmap below.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(screen, "");
		// Under native graphics mode this canvas paints real pixels, so the PNG shows what the
		// views draw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog can be null, and it stays latest after dismissal, so both checks are
		// needed before painting it.
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("== dialog " + dialog.getClass().getSimpleName());
			print(window, "");
			// the dialog sits in the middle of the screen, over a dimmed activity
			canvas.drawColor(0x99000000);
			// Integer division centres the window; for example a 480-wide screen and a 400-wide
			// dialog give a 40-pixel offset on each side.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2,
					(screen.getHeight() - window.getHeight()) / 2);
			window.draw(canvas);
		}
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== wrote target/screen.png");
	}

	/**
	 * Writes one line per view, indenting two spaces per depth; a view that is INVISIBLE or GONE
	 * is skipped together with its whole subtree.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
