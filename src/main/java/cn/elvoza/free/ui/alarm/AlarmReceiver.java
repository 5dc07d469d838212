/*
 * Handles the alarm broadcast by looking up the alarm row named by the "NoteId" extra. If the row
 * is still there, it posts a notification that carries the note's title and the alarm's ringtone
 * and opens the note view when tapped. It then deletes the row and re-arms the next future alarm,
 * so a fired alarm is not scheduled again. When no row matches, only the cursor is closed.
 */
package cn.elvoza.free.ui.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.elvoza.free.R;
import cn.elvoza.free.data.Constants;
import cn.elvoza.free.data.NoteItemBean;
import cn.elvoza.free.ui.noteview.NotesViewActivity;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        long noteId = intent.getLongExtra("NoteId", -1);
        
        // The alarm's _id is the note's id, so this one clause selects in both the alarm table and
        // the note table.
        String where = "_id = " + noteId;
        Cursor cursor = context.getContentResolver().query(Constants.URI.CONTENT_Alarm_URI,
                AlarmItemBean.PROJECTION, where, null, null);
        if (cursor.moveToFirst())
        {
            AlarmItemBean bean = new AlarmItemBean(cursor);
            
            Notification notification = new Notification();
            notification.icon = R.drawable.ic_launcher;
            // The notification goes away when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notificationIntent = new Intent(context, NotesViewActivity.class);
            notificationIntent.putExtra("NoteId", noteId);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
                    notificationIntent, 0);
            notification.when = System.currentTimeMillis();
            
            Cursor cursorNote = context.getContentResolver().query(Constants.URI.CONTENT_NOTE_URI,
                    NoteItemBean.PROJECTION, where, null, null);
            cursorNote.moveToFirst();
            NoteItemBean noteItemBean = new NoteItemBean(cursorNote);
            cursorNote.close();
            notification.tickerText = noteItemBean.getTitle();
            
            notification.setLatestEventInfo(context, context.getString(R.string.notification_alarm),
                    noteItemBean.getTitle(), contentIntent);
            // The ringtone column holds the URI string written by AlarmActivity.
            notification.sound = Uri.parse(bean.getRingtong());
            
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
            notify(0, notification);
            
            context.getContentResolver().delete(Constants.URI.CONTENT_Alarm_URI, where, null);
            // All alarms share one PendingIntent, so the next future row has to be armed again
            // after this one fires.
            AlarmUtil.setAlarms(context);
        }
        cursor.close();
    }
}
