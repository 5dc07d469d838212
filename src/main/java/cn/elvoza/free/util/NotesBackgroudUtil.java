package cn.elvoza.free.util;

/**
 * Define all background of each theme.
 */
public class NotesBackgroudUtil {
	
	/**
	 * These are the theme indexes into every array below. Each array keeps five entries in this
	 * order, YELLOW to RED.
	 */
	public final static int YELLOW = 0;
	public final static int BLUE = 1;
	public final static int WHITE = 2;
	public final static int GREEN = 3;
	public final static int RED = 4;
	
	public static class NoteListBackgroud {
		
		public static final int FirstItem[] = {2130837602, 2130837584,
			2130837598, 2130837590, 2130837594};
		
		public static final int NormalItem[] = {2130837600, 2130837582,
			2130837596, 2130837588, 2130837592};
		
		public static final int LastItem[] = {2130837599, 2130837581,
			2130837595, 2130837587, 2130837591};
		
		public static final int SingleItem[] = {2130837601, 2130837583,
			2130837597, 2130837589, 2130837593};
		
		public static final int FolderItem = 2130837585;
		
	}
	
	public static class NoteViewBackgroud {
		
		public static final int ViewTitle[] = {2130837532, 2130837528,
			2130837531, 2130837529, 2130837530};
		
		public static final int ViewBody[] = {2130837635, 2130837631, 
			2130837634, 2130837632, 2130837633};
		
		public static final int ViewFooter[] = {2130837525, 2130837521,
			2130837524, 2130837522, 2130837523};
		
		public static final int ViewBtnOk[] = {2130837551, 2130837547, 
			2130837550, 2130837548, 2130837549};
	}
	
	public static class NoteEditBackgroud {
		
		/**
		 * Same values as ViewTitle, so edit and view titles share one background per theme.
		 */
		public static final int EditTitle[] = {2130837532, 2130837528,
			2130837531, 2130837529, 2130837530};
		
		public static final int EditBody[] = {2130837534, 2130837520,
			2130837533, 2130837526, 2130837527};
		
		/**
		 * This is the same array instance as the view one, so writing to either changes both.
		 */
		public static final int ViewBtnOk[] = NoteViewBackgroud.ViewBtnOk;
	}
}
