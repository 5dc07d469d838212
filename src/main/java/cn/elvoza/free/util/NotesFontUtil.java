package cn.elvoza.free.util;

public class NotesFontUtil {

	public static final int TextFontNormal = 0;
	public static final int TextFontMedium = 1;
	public static final int TextFontLarge = 2;
	public static final int TextFontSuper = 3;
	
	/**
	 * Indexed by the TextFont constants above. Keep four entries in that order.
	 */
	public static final int TextFontSize[] =
		{2131296260,
		2131296259,
		2131296258, 
		2131296257};

}
