/*
 * Creates or edits the single alarm row whose _id is the note id passed as the "NoteId" extra.
 * onCreate loads that row through the content resolver or builds a default bean. The calendar
 * field holds the working trigger time, which the date and time dialogs change piece by piece,
 * while the label and ringtone dialogs write to the bean. Every confirmed dialog ends in
 * updateUIData. Complete writes the bean back as an insert or an update, Delete removes the row,
 * and both then cancel and re-arm the system alarm through AlarmUtil before finishing; Cancel just
 * finishes, dropping unsaved edits.
 */
package cn.elvoza.free.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;

import java.util.Calendar;
import java.util.Date;

public class AlarmActivity extends Activity
{
    LinearLayout    btn_label;
    LinearLayout    btn_date;
    LinearLayout    btn_time;
    LinearLayout    btn_ringtone;
    TextView        text_label;
    TextView        text_date;
    TextView        text_time;
    TextView        text_ringtone;
    Button          btn_complete;
    Button          btn_cancel;
    Button          btn_delete;
    /**
     * Working copy of the trigger time. The pickers change single fields of it and copy the result
     * into alarm, and Complete copies it once more before saving.
     */
    Calendar        calendar;
    /**
     * The alarm being edited; it is never null once onCreate has finished.
     */
    AlarmItemBean   alarm;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alram);
        // Must run before the branch below, which disables btn_delete and would otherwise hit a
        // null field.
        initWidgets();

        // Starts at the current moment and keeps that value when no stored row is found.
        calendar = Calendar.getInstance();

        // The extra is the note's id, which also serves as the alarm row's _id; -1 means it was
        // not supplied.
        long noteId = getIntent().getLongExtra("NoteId", -1);
        if (noteId > -1)
        {
            String selection = "_id = " + noteId;
            Cursor cursor = getContentResolver().query(Constants.URI.CONTENT_Alarm_URI,
                    AlarmItemBean.PROJECTION, selection, null, null);
            // With no matching row, alarm stays null, so the block below builds a new one for this
            // note.
            if (cursor.moveToFirst())
            {
                alarm = new AlarmItemBean(cursor);
                // Seeds the working time with the stored trigger time.
                calendar.setTimeInMillis(alarm.getDatetime());
            }
            cursor.close();
        }
        if (alarm == null)
        {
            alarm = new AlarmItemBean();
            // Replaces the time-based id that the default constructor assigned, so a later insert
            // uses the note's id as _id.
            alarm.setId(noteId);
            alarm.setTitle("Untitled");
            // Stored as a URI string; AlarmReceiver later turns it back into a Uri for the
            // notification sound.
            alarm.setRingtong(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
            // The default trigger time is the moment the screen opened.
            alarm.setDatetime(calendar.getTimeInMillis());
            
            // Nothing is stored yet, so there is no row to delete.
            btn_delete.setEnabled(false);
        }

        updateUIData();
    }

    /**
     * Refreshes all four labels. Date and time come from calendar, not from alarm.
     */
    private void updateUIData()
    {
        text_label.setText(alarm.getTitle());
        // The long date format and the time format follow the device's locale and its 12/24-hour
        // setting.
        text_date.setText(DateFormat.getLongDateFormat(this).format(calendar.getTime()));
        text_time.setText(DateFormat.getTimeFormat(this).format(calendar.getTime()));
        // Shows the raw URI string, not a ringtone title.
        text_ringtone.setText(alarm.getRingtong());
    }
    

    
    /**
     * Looks up every view in activity_alram and attaches one listener object per button, so the
     * content view has to be set first.
     */
    private void initWidgets()
    {
        btn_label = (LinearLayout) findViewById(R.id.btn_label);
        btn_label.setOnClickListener(new OnLabelClickListener());

        btn_date = (LinearLayout) findViewById(R.id.btn_date);
        btn_date.setOnClickListener(new OnDateClickListener());

        btn_time = (LinearLayout) findViewById(R.id.btn_time);
        btn_time.setOnClickListener(new OnTimeClickListener());

        btn_ringtone = (LinearLayout) findViewById(R.id.btn_ringtone);
        btn_ringtone.setOnClickListener(new OnRingToneClickListener());

        text_label = (TextView) findViewById(R.id.alarm_text_label);
        text_date = (TextView) findViewById(R.id.alarm_text_date);
        text_time = (TextView) findViewById(R.id.alarm_text_time);
        text_ringtone = (TextView) findViewById(R.id.alarm_text_ringtone);

        btn_complete = (Button) findViewById(R.id.btn_complete);
        btn_complete.setOnClickListener(new OnBtnCompleteClicked());

        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new OnBtnDeleteClicked());
        
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnBtnCancelClicked());
    }

    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the ringtone chooser is started for a result, so requestCode and resultCode are not
        // checked. A null data means no pick arrived, and the alarm stays as it was.
        if (data != null)
        {
            // The extension test below runs on this path, not on the full URI string.
            String path = data.getData().getPath();
            // A picker's content URI may end in an id, so an audio type from its provider passes
            // too. The suffix test is case-sensitive, so a file path like song.MP3 is rejected.
            String type = getContentResolver().getType(data.getData());
            // A pick is accepted when the path has one of the five listed suffixes or the provider
            // reports an audio MIME type. For example, a file path ending in a.wav passes on its
            // suffix alone, even if getType returns null.
            if (!(path.endsWith("mp3") || path.endsWith("wav") || path
                    .endsWith("wma") || path.endsWith("aac") || path.endsWith("3gp")
                    || (type != null && type.startsWith("audio/"))))
            {
                // On rejection, the alarm and its label stay unchanged and only a message is
                // shown.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(R.string.msg_select_valid_audio);
                dialog.setNegativeButton(R.string.btn_close, null);
                dialog.show();
            }
            else
            {
                // Keeps the whole URI rather than the path, so a content URI still resolves when
                // the notification plays it.
                alarm.setRingtong(data.getData().toString());
                text_ringtone.setText(data.getData().toString());
            }
        }
    }

    /**
     * 
     * @Name OnDateClickListener
     * @Description 日期设置弹出框接口响应类。
     */
    private class OnDateClickListener implements View.OnClickListener
    {
        /**
         * Replaced on every click and read by the confirm callback below, which runs after this
         * method has returned.
         */
        DatePickerView dateTimePicker;

        @Override
        public void onClick(View v)
        {
            // The picker opens on today's date, not on the alarm's stored date.
            dateTimePicker = new DatePickerView(AlarmActivity.this, new Date());
            AlertDialog.Builder dialog = new AlertDialog.Builder(AlarmActivity.this);
            dialog.setView(dateTimePicker);
            dialog.setPositiveButton(getResources().getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only year, month (0-based, as DatePicker gives it) and day change.
							// The hour and minute already in calendar are kept.
							calendar.set(dateTimePicker.getYear(),
									dateTimePicker.getMonth(),
									dateTimePicker.getDayOfMonth());
							// Only the in-memory bean changes here; nothing reaches the table
							// until Complete is pressed.
							alarm.setDatetime(calendar.getTimeInMillis());
	                        updateUIData();
						}
					});
            dialog.setNegativeButton(getResources().getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * 
     * @Name OnTimeClickListener
     * @Description 设置时间弹出框接口响应类。
     */
    private class OnTimeClickListener implements View.OnClickListener
    {
        /**
         * Read by the confirm callback once the user accepts.
         */
        TimePickerView dateTimePicker;

        @Override
        public void onClick(View v)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(AlarmActivity.this);
            // Like the date picker, it opens on the current time rather than the alarm's.
            dateTimePicker = new TimePickerView(AlarmActivity.this, new Date());
            dialog.setView(dateTimePicker);
            dialog.setPositiveButton(getResources().getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The hour is 0–23. The date part of calendar is kept.
                            calendar.set(Calendar.HOUR_OF_DAY, dateTimePicker.getHour());
                            calendar.set(Calendar.MINUTE, dateTimePicker.getMinute());
                            // With seconds cleared, a time picked as 07:30 triggers at 07:30:00
                            // rather than at whatever seconds were left in calendar.
                            calendar.set(Calendar.SECOND, 0);
                            alarm.setDatetime(calendar.getTimeInMillis());
                            updateUIData();
                        }
                    });
            dialog.setNegativeButton(getResources().getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

            // The dialog is created rather than shown straight from the builder, so its window
            // exists and the background can be applied before it appears.
            AlertDialog aDialog = dialog.create();
            aDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.alarm_bg);

            aDialog.show();
        }
    }

    /**
     * 
     * @Name OnLabelClickListener
     * @Description 标题设置弹出框接口响应类。
     */
    private class OnLabelClickListener implements View.OnClickListener
    {
        View dialogView;

        @Override
        public void onClick(View v)
        {
            // Reuses the dialog_folder layout for its single text field.
            dialogView = ((LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_folder, null);

            AlertDialog.Builder dialog = new AlertDialog.Builder(AlarmActivity.this);
            EditText text = (EditText) dialogView.findViewById(R.id.dialog_folderName);
            // Prefills the field with the current label and selects all of it, so typing replaces
            // it.
            text.setText(text_label.getText());
            text.selectAll();
            dialog.setView(dialogView);
            dialog.setTitle(R.string.alarm_label);
            dialog.setPositiveButton(getResources().getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            EditText text = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_folderName);
                            // Any text is accepted, including an empty string.
                            alarm.setTitle(text.getText().toString());
                            updateUIData();
                        }
                    });
            dialog.setNegativeButton(getResources().getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * 
     * @Name OnRingToneClickListener
     * @Description 选择闹钟铃声的弹出框接口响应类。
     */
    private class OnRingToneClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Asks for any app that returns audio content; the chooser lets the user pick which
            // app.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            Intent chooser = Intent.createChooser(intent,
                    getString(R.string.title_select_ringtong));
            // Request code 1; the result arrives in onActivityResult.
            startActivityForResult(chooser, 1);
        }
    }
    
    private class OnBtnCompleteClicked implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Picker edits live in calendar, so copy them in before building the ContentValues.
            alarm.setDatetime(calendar.getTimeInMillis());
            // Without a note id, nothing is written and the screen just closes.
            long noteId = getIntent().getLongExtra("NoteId", -1);
            if (noteId > -1)
            {
                String selection = "_id = " + noteId;
                Cursor cursor = getContentResolver().query(Constants.URI.CONTENT_Alarm_URI,
                        AlarmItemBean.PROJECTION, selection, null, null);
                // An existing row is updated and a missing one is inserted. For example, opening
                // the screen for note 17 with no alarm yet inserts a row with _id 17.
                if (cursor.moveToFirst())
                {
                    // alarm.getId() equals noteId on both paths in onCreate, so this matches the
                    // row found above.
                    String where = "_id = " + alarm.getId();
                    getContentResolver().update(Constants.URI.CONTENT_Alarm_URI,
                            alarm.getContentValues(), where, null);
                }
                else
                {
                    getContentResolver().insert(Constants.URI.CONTENT_Alarm_URI,
                            alarm.getContentValues());
                }
                cursor.close();
                
                // Every scheduled alarm uses one broadcast PendingIntent. Intent matching ignores
                // extras, so the intent without extras built by cancelAlarm matches the one
                // setAlarms set. Cancelling and then scheduling again makes the next future row
                // the armed one after this change.
                AlarmUtil.cancelAlarm(AlarmActivity.this);
                AlarmUtil.setAlarms(AlarmActivity.this);
            }
            
            finish();
        }
    }
    
	private class OnBtnCancelClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Leaves without writing; edits to alarm and calendar are discarded with the activity.
			finish();
		}
	}
	
	private class OnBtnDeleteClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Delete is disabled for new alarms, so this id comes from a loaded row.
			String where = "_id = " + alarm.getId();
			getContentResolver().delete(Constants.URI.CONTENT_Alarm_URI, where, null);
			
			// Re-arms from the remaining rows, so the deleted alarm no longer fires.
			AlarmUtil.cancelAlarm(AlarmActivity.this);
			AlarmUtil.setAlarms(AlarmActivity.this);
			
			finish();
		}
	}
}
