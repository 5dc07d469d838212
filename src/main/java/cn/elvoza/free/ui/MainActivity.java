/*
 * Shows notes and folders from a content provider as a list with two views: the root (displayType
 * 1) or the inside of one folder (displayType 2). Lists load through BackgroundQueryHandler, whose
 * result replaces the adapter's cursor. displayType also drives the back key, the options menu and
 * the extras passed to NotesViewActivity. A long press stores the row in selectedItem, and for
 * notes refreshes folderList, before OnMenuItemClicked reads them. Deletes, moves and renames go
 * through ContentResolver calls made directly on the UI thread.
 */
package cn.elvoza.free.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemBean;
import cn.elvoza.free.data.NoteItemDataBean;
import cn.elvoza.free.data.NotesListAdapter;
import cn.elvoza.free.ui.alarm.AlarmActivity;
import cn.elvoza.free.ui.alarm.AlarmUtil;
import cn.elvoza.free.ui.noteview.NotesViewActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity{
	private ListView listView;
	/**
	 * Set only by a long press; OnMenuItemClicked and the move-to-folder dialog both act on this
	 * row, not on anything passed to them.
	 */
	private  NoteItemBean selectedItem;
	private int displayType; //1为root页面显示，2为子Folder页面显示
	private NotesListAdapter adapter;
	private BackgroundQueryHandler queryHandler;
	private TextView titleText;
	/**
	 * Re-inflated for each folder dialog; the confirm callbacks read the typed name from it and
	 * then set it to null.
	 */
	private LinearLayout dialogView;
	/**
	 * Set by openFolder and not cleared on return to root; viewNotes sends it only when
	 * displayType is 2, so a leftover value is not passed on.
	 */
	private NoteItemBean currentOpenedFolder;
	/**
	 * Holds every type-2 row, including the folder now open, reloaded on each long press of a
	 * note.
	 */
	private List<NoteItemBean> folderList;
	IntroductionDialog introductionDialog;

	private Button btn_new;
	  
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_list);
        
        // Mode 0 is MODE_PRIVATE; the flag reads false until it has been written once, so the
        // introduction shows on the first launch only.
        SharedPreferences settings = getSharedPreferences("maxnotes", 0); 
	    boolean isFirstLoad = settings.getBoolean("firstLoad", false);
        
	    if(!isFirstLoad){
	    	IntroductionDialog dialog = new IntroductionDialog(MainActivity.this);
	    	dialog.show();
	    	
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("firstLoad", true);
	    	// commit writes at once, so the flag is saved even if the activity is killed soon
	    	// after.
	    	editor.commit();
	    }
        
	    listView = (ListView)findViewById(R.id.notes_list);
	    // The footer is added before setAdapter, as older ListView versions require; it is not a
	    // ListItemView, so the click and long-click handlers ignore it.
	    listView.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.note_list_footer, null));
	    listView.setOnItemClickListener(new OnListItemClickListener());
	    
	    btn_new = (Button)findViewById(R.id.btn_new_note);
	    btn_new.setOnClickListener(new OnButtonNewClickListener());
	    
	    adapter = new NotesListAdapter(this);
	    listView.setAdapter(adapter);
	    
	    titleText = (TextView)findViewById(R.id.tv_title_bar);
	    listView.setOnItemLongClickListener(new OnListItemLongClicked());

	    // The handler fills the adapter created above, so the adapter must exist before the first
	    // query.
	    queryHandler = new BackgroundQueryHandler(this.getContentResolver());
	    // onResume also calls displayRoot, so a fresh start queries the root twice.
	    displayRoot();
    }
    
    /**
     * Orders by type DESC so folders (type 2) come before notes (type 1), then newest changes
     * first within each group.
     */
    private void displayRoot(){
    	displayType = 1;
    	String selection = "level = 1";
    	String orderBy = "type DESC,modified_date DESC";
    	
    	queryHandler.startQuery(1, null, Constants.URI.CONTENT_NOTE_URI, NoteItemBean.PROJECTION, selection, null, orderBy);
    	titleText.setVisibility(View.GONE);
    }
    
    /**
     * The folder id is joined into the selection, so folder 7 gives "parent_id = 7"; the title bar
     * shows the folder name only in this view.
     */
    private void openFolder(NoteItemBean bean){
    	currentOpenedFolder = bean;
    	displayType = 2;
		String selection = "parent_id = "+bean.getId();
    	String orderBy = "type DESC,modified_date DESC";
    	
    	queryHandler.startQuery(2, null, Constants.URI.CONTENT_NOTE_URI, NoteItemBean.PROJECTION, selection, null, orderBy);
    	titleText.setText(bean.getTitle());
    	titleText.setVisibility(View.VISIBLE);
    }
    
    /**
     * A null bean opens an empty editor for a new note; NoteLevel equals displayType, so a note
     * created inside a folder gets level 2 plus that folder's ParentId.
     */
    private void viewNotes(NoteItemBean bean){
    	Intent notesView = new Intent(this, NotesViewActivity.class);
    	if(bean != null){
    		notesView.putExtra("NoteId", bean.getId());
    	}
    	
    	notesView.putExtra("NoteLevel", displayType);
    	if(displayType == 2 && currentOpenedFolder!=null){
    		notesView.putExtra("ParentId", currentOpenedFolder.getId());
    	}
    	
    	this.startActivity(notesView);
    }
    
    /**
     * Removes the note's data rows and any files they name, then the note row itself and its
     * alarm, so nothing is left pointing at a deleted note.
     */
    private void deleteNote(final NoteItemBean databean){
		String selection = "note_id = " + databean.getId();
		String orderBy = "_id DESC";

		final ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(Constants.URI.CONTENT_DATA_URI,
				NoteItemDataBean.PROJECTION, selection, null, orderBy);

		// Each data row's files are removed using the bean read from that row, before the row
		// itself is deleted.
		while (cursor.moveToNext()) {
			NoteItemDataBean bean = new NoteItemDataBean(cursor);
			NoteItemDataBean.deleteFiles(bean);
			String where = "_id = " + bean.getId();
			resolver.delete(Constants.URI.CONTENT_DATA_URI, where, null);
		}
		cursor.close();
	    
	    String where = "_id = " + databean.getId();
	    this.getContentResolver().delete(Constants.URI.CONTENT_NOTE_URI, where, null);
	    // The alarm row shares the note's _id; the next alarm is set from the rows left.
	    resolver.delete(Constants.URI.CONTENT_Alarm_URI, where, null);
	    AlarmUtil.cancelAlarm(this);
	    AlarmUtil.setAlarms(this);
    }
    
    /**
     * 删除folder之前，需要把该folder下的所有note也全部删除
     */
    private void deleteFolder(NoteItemBean bean){
    	String selection = "parent_id = " + bean.getId();
    	Cursor cursor = this.getContentResolver().query(Constants.URI.CONTENT_NOTE_URI, 
    			NoteItemBean.PROJECTION, selection, null, null);
    	while(cursor.moveToNext()){
    		NoteItemBean item = new NoteItemBean(cursor);
    		deleteNote(item);
    	}
    	cursor.close();
    	
    	String where = "_id = " + bean.getId();
	    this.getContentResolver().delete(Constants.URI.CONTENT_NOTE_URI, where, null);
    }
    
    /**
     * Nothing is shown when no folders exist. In a folder view, entry 0 is "move out" and folders
     * shift by one: with folders [A, B] the items are [out, A, B], and which = 2 picks
     * folderList.get(1), B.
     */
    private void moveToFolder(final NoteItemBean bean){
    	if(folderList.size()!=0){
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	    	dialog.setTitle(getResources().getString(R.string.title_select_folder));
	    	String[] items;
	    	
	    	if(displayType==2){
	    		items = new String[folderList.size()+1];
	    		items[0] = getResources().getString(R.string.title_move_out_folder);
	    		for(int i=0;i<folderList.size();i++){
	    			items[i+1] = folderList.get(i).getTitle();
	    		}
	    	}else{
	    		items = new String[folderList.size()];
	    		for(int i=0;i<folderList.size();i++){
	    			items[i] = folderList.get(i).getTitle();
	    		}
	    	}
	    	dialog.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(displayType==2){
						if(which==0){
							// Moving out sets parent -1 and level 1, the values root rows use.
							selectedItem.setParentId(-1L);
							selectedItem.setLevel(1);
						}else{
							NoteItemBean bean = folderList.get(which-1);
							selectedItem.setParentId(bean.getId());
							selectedItem.setLevel(2);
						}
					}else{
						NoteItemBean bean = folderList.get(which);
						selectedItem.setParentId(bean.getId());
						selectedItem.setLevel(2);
					}
					
					String where = "_id = "+selectedItem.getId();
					// The whole bean is written back, so its other fields are saved as read at
					// long press.
					getContentResolver().update(Constants.URI.CONTENT_NOTE_URI, selectedItem.getContentValues(), where, null);
				}
			});
	    	dialog.show();
    	}
    }
    
    /**
     * Type 2 marks a folder and level 1 places it at the root, whichever view is open.
     */
    private void createFolder(){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	dialogView = (LinearLayout) inflater.inflate(R.layout.dialog_folder, null);
    	dialog.setView(dialogView);
    	dialog.setTitle(getResources().getString(R.string.title_new_folder));
    	dialog.setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText editText = (EditText)dialogView.findViewById(R.id.dialog_folderName);
				NoteItemBean bean = new NoteItemBean();
				bean.setLevel(1);
				bean.setType(2);
				bean.setTitle(editText.getText().toString());
				
				getContentResolver().insert(Constants.URI.CONTENT_NOTE_URI, bean.getContentValues());
				dialogView=null;
			}
		});

    	dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	dialog.show();
    }

    /**
     * AlarmActivity gets only the note id under the same "NoteId" key NotesViewActivity uses.
     */
    private void remind(long id){
    	Intent notesView = new Intent(this, AlarmActivity.class);
    	notesView.putExtra("NoteId", id);
    	this.startActivity(notesView);
    }
    
    /**
     * Runs synchronously with no ordering, so folders appear in provider order.
     */
    private ArrayList<NoteItemBean> queryCurrentFolders(){
    	String selection = "type = 2";
    	Cursor cursor = this.getContentResolver().query(Constants.URI.CONTENT_NOTE_URI, 
    			NoteItemBean.PROJECTION, selection, null, null);
    	ArrayList<NoteItemBean> list = new ArrayList<NoteItemBean>();
    	while(cursor.moveToNext()){
    		list.add(new NoteItemBean(cursor));
    	}
    	cursor.close();
    	return list;
    }
    
    @Override
    public void onBackPressed(){
    	// Inside a folder, back returns to the root instead of leaving; displayType is only ever 1
    	// or 2.
    	switch(displayType){
    	case 1:{
    		super.onBackPressed();
    		break;
    	}
    	case 2:{
    		displayRoot();
    		break;
    	}
    	}
    }
    
    @Override
    public void onStop(){  	
    	super.onStop();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Requeries the root each time, so coming back from the editor shows the root even if a
        // folder was open.
        displayRoot();
        StatWrapper.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        StatWrapper.onPause(this);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){    	
    	 // Cleared and refilled each time the menu opens, so it follows displayType after opening
    	 // or leaving a folder.
    	 menu.clear ();
    	 MenuInflater inflater = getMenuInflater();
    	 if(this.displayType==1){
    		 inflater.inflate(R.menu.note_list_root, menu);
    	 }else{
    		 inflater.inflate(R.menu.note_list_child, menu);
    	 }

    	 return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	// New note and new child note both call viewNotes(null); they differ only by the
    	// displayType it reads.
    	int id = item.getItemId();
    	
    	if(id==R.id.menu_newFolder){
    		createFolder();
    	}else if(id==R.id.menu_newNote){
    		viewNotes(null);
    	}else if(id==R.id.menu_changeFolderName){
    		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    	dialogView = (LinearLayout) inflater.inflate(R.layout.dialog_folder, null);
	    	dialog.setView(dialogView);
	    	dialog.setTitle(getResources().getString(R.string.title_rename_folder));
	    	EditText editText = (EditText)dialogView.findViewById(R.id.dialog_folderName);
	    	// The old title is prefilled and fully selected so typing replaces it.
	    	editText.setText(currentOpenedFolder.getTitle());
	    	editText.selectAll();
	    	
				dialog.setPositiveButton(getResources().getString(R.string.btn_confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									EditText editText = (EditText) dialogView
											.findViewById(R.id.dialog_folderName);

									currentOpenedFolder.setTitle(editText.getText().toString());
									String where = "_id = "
											+ currentOpenedFolder.getId();
									getContentResolver().update(Constants.URI.CONTENT_NOTE_URI,
											currentOpenedFolder.getContentValues(), where, null);
									dialogView = null;
									// The title bar is otherwise set only in openFolder, so it is
									// updated here by hand.
									titleText.setText(currentOpenedFolder.getTitle());
								}
							});

	    	dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	    	dialog.show();
    	}else if(id==R.id.menu_newChildNote){
    		viewNotes(null);
    	}else if(id==R.id.menu_moreApp){
    		Intent marketChooser = new Intent();
			marketChooser.setAction(Intent.ACTION_VIEW);
			marketChooser.addCategory(Intent.CATEGORY_DEFAULT);
			marketChooser.addCategory(Intent.CATEGORY_BROWSABLE);
			// The chooser lets the user pick which app handles the market search link.
			marketChooser.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
			Intent chooser = Intent.createChooser(marketChooser, getString(R.string.title_selectmarket));
			this.startActivityForResult(chooser, 1);
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
 
    /**
     * Folders (type 2) open in place and notes (type 1) open in the editor; rows of other types do
     * nothing.
     */
    private class OnListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(view instanceof ListItemView){
				NoteItemBean item = ((ListItemView) view).getDataBean();
				
				if(item.getType()==2){
					openFolder(item);
				}else if(item.getType()==1){
					viewNotes(item);
				}
			}
		}
    	
    }
    
    private class OnButtonNewClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			viewNotes(null);
		}
    	
    }
    
    /**
     * which indexes the item arrays built in OnListItemLongClicked: for folders 0 view and 1
     * delete; for notes 0 view, 1 delete, 2 remind, and 3 move, which exists only when folders
     * exist.
     */
    private class OnMenuItemClicked implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			NoteItemBean bean = selectedItem;
			if(bean.getType()==2){
				if(which==0){
					openFolder(bean);
				}else if(which==1){
					deleteFolder(bean);
				}
			}
			else if(bean.getType()==1){
				if(which==0){
					viewNotes(bean);
				}else if(which==1){
					deleteNote(bean);
				}else if(which == 2){
					remind(bean.getId());
				}else if(which==3){
					moveToFolder(bean);
				}
			}
			dialog.dismiss();
		}
    	
    }
    
    /**
     * Returning true marks the long press as handled; for rows of other types the dialog shows
     * with a title and no items.
     */
    private class OnListItemLongClicked implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent,
				View view, int position, long id) {
			// the list footer is not a note item
			if(!(view instanceof ListItemView)){
				return false;
			}
			AlertDialog.Builder menuDialog = new AlertDialog.Builder(MainActivity.this);
			selectedItem = ((ListItemView) view).getDataBean();
			String[] items;
			if(selectedItem.getType()==2){
				menuDialog.setTitle(getResources().getString(R.string.title_folder));
				items = new String[2];
				items[0] = getResources().getString(R.string.menu_view);
				items[1] = getResources().getString(R.string.menu_delete);
				
				menuDialog.setItems(items, new OnMenuItemClicked());
			}else if(selectedItem.getType()==1){
				// Reloaded here so the move entry and moveToFolder see the current folders.
				folderList = queryCurrentFolders();
        		
				menuDialog.setTitle(getResources().getString(R.string.title_notes));
				if(folderList.size()>0){
					items = new String[4];
					items[0] = getResources().getString(R.string.menu_view);
					items[1] = getResources().getString(R.string.menu_delete);
					items[2] = getResources().getString(R.string.menu_remind);
					items[3] = getResources().getString(R.string.menu_move_to_folder);
				}else{
					items = new String[3];
					items[0] = getResources().getString(R.string.menu_view);
					items[1] = getResources().getString(R.string.menu_delete);
					items[2] = getResources().getString(R.string.menu_remind);
				}
				
				menuDialog.setItems(items, new OnMenuItemClicked());
			}
			menuDialog.show();
			return true;
		}
    	
    }

    /**
     * Runs list queries off the UI thread; token and cookie are unused, so every finished query
     * replaces the adapter's cursor, whichever view started it.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            adapter.changeCursor(cursor);
        }
    }

}
