/*
 * Holds drawable resource ids for each note colour theme, grouped by the screen part they paint.
 * Every themed array is indexed by the five constants below and lists its drawables in the same
 * yellow, blue, white, green, red order. A stored theme number therefore picks the matching
 * drawable from any array.
 */
package cn.elvoza.free.util;

import cn.elvoza.free.R;

/**
 * Define all background of each theme.
 */
public class NotesBackgroudUtil {
	
	/**
	 * Values run from 0 to 4; any other value is out of range for every themed array.
	 */
	public final static int YELLOW = 0;
	public final static int BLUE = 1;
	public final static int WHITE = 2;
	public final static int GREEN = 3;
	public final static int RED = 4;
	
	public static class NoteListBackgroud {
		
		/**
		 * List row drawables are chosen by row position: top row, middle rows, bottom row, or a
		 * list holding a single row.
		 */
		public static final int FirstItem[] = {R.drawable.list_yellow_up, R.drawable.list_blue_up,
			R.drawable.list_white_up, R.drawable.list_green_up, R.drawable.list_red_up};
		
		public static final int NormalItem[] = {R.drawable.list_yellow_middle, R.drawable.list_blue_middle,
			R.drawable.list_white_middle, R.drawable.list_green_middle, R.drawable.list_red_middle};
		
		public static final int LastItem[] = {R.drawable.list_yellow_down, R.drawable.list_blue_down,
			R.drawable.list_white_down, R.drawable.list_green_down, R.drawable.list_red_down};
		
		public static final int SingleItem[] = {R.drawable.list_yellow_single, R.drawable.list_blue_single,
			R.drawable.list_white_single, R.drawable.list_green_single, R.drawable.list_red_single};
		
		/**
		 * Folders use one drawable whatever the theme.
		 */
		public static final int FolderItem = R.drawable.list_folder;
		
	}
	
	public static class NoteViewBackgroud {
		
		/**
		 * Uses the same edit_title drawables as EditTitle, so viewing and editing show the same
		 * title bar.
		 */
		public static final int ViewTitle[] = {R.drawable.edit_title_yellow, R.drawable.edit_title_blue,
			R.drawable.edit_title_white, R.drawable.edit_title_green, R.drawable.edit_title_red};
		
		public static final int ViewBody[] = {R.drawable.view_yellow, R.drawable.view_blue, 
			R.drawable.view_white, R.drawable.view_green, R.drawable.view_red};
		
		public static final int ViewFooter[] = {R.drawable.edit_footer_yellow, R.drawable.edit_footer_blue,
			R.drawable.edit_footer_white, R.drawable.edit_footer_green, R.drawable.edit_footer_red};
		
		public static final int ViewBtnOk[] = {R.drawable.ic_btn_ok_yellow, R.drawable.ic_btn_ok_blue, 
			R.drawable.ic_btn_ok_white, R.drawable.ic_btn_ok_green, R.drawable.ic_btn_ok_red};
	}
	
	public static class NoteEditBackgroud {
		
		public static final int EditTitle[] = {R.drawable.edit_title_yellow, R.drawable.edit_title_blue,
			R.drawable.edit_title_white, R.drawable.edit_title_green, R.drawable.edit_title_red};
		
		public static final int EditBody[] = {R.drawable.edit_yellow, R.drawable.edit_blue,
			R.drawable.edit_white, R.drawable.edit_green, R.drawable.edit_red};
		
		/**
		 * The same array object as NoteViewBackgroud.ViewBtnOk, so both screens share one set of
		 * ok-button icons.
		 */
		public static final int ViewBtnOk[] = NoteViewBackgroud.ViewBtnOk;
	}
}
