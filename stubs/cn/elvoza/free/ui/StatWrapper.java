/*
 * Stand-in for the analytics service that StatWrapper wraps. That service is not rebuilt here:
 * this class only takes MainActivity's onResume/onPause calls and records nothing.
 */
package cn.elvoza.free.ui;

import android.content.Context;

public class StatWrapper {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
