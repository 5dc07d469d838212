/*
 * Maps the four font-size constants, 0 to 3, to text appearance styles by index into TextFontSize.
 */
package cn.elvoza.free.util;

import cn.elvoza.free.R;

public class NotesFontUtil {

	public static final int TextFontNormal = 0;
	public static final int TextFontMedium = 1;
	public static final int TextFontLarge = 2;
	public static final int TextFontSuper = 3;
	
	public static final int TextFontSize[] =
		{R.style.TextAppearanceNormal,
		R.style.TextAppearanceMedium,
		R.style.TextAppearanceLarge, 
		R.style.TextAppearanceSuper};

}
