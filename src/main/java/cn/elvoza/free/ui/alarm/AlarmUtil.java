package cn.elvoza.free.ui.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.elvoza.free.data.Constants;

import java.util.Date;

/**
 * Schedules and cancels the "cn.elvoza.free.service.Alarm" broadcast for rows in the alarm
 * table.
 */
public class AlarmUtil
{    
    /**
     * 触发Alarm的方法。
     * 
     * @param context
     *            Context实例        
     */
    public static void setAlarms(Context context)
    {
        Date now = new Date();
        // Only alarms still in the future are scheduled. Past rows are skipped. All share one
        // PendingIntent, so each set replaces the last: latest first leaves the next one set.
        String selection = "date_time > " + now.getTime();
        Cursor cursor = context.getContentResolver().query(Constants.URI.CONTENT_Alarm_URI,
                AlarmItemBean.PROJECTION, selection, null, "date_time DESC");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        while(cursor.moveToNext())
        {
            AlarmItemBean bean = new AlarmItemBean(cursor);
            
            PendingIntent sender = getPendingIntent(context, bean.getId());
            
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device.
            am.set(AlarmManager.RTC_WAKEUP, bean.getDatetime(), sender);
        }
        cursor.close();
    }
    
    /**
     * 取消当前的Alarm的方法。
     * 
     * @param context
     *            Context实例        
     */
    public static void cancelAlarm(Context context)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // -1 leaves out the NoteId extra. Extras are not part of PendingIntent matching, so this
        // still matches the intents setAlarms registered.
        PendingIntent sender = getPendingIntent(context, -1);
        am.cancel(sender);
    }
    
    /**
     * 获取Intent的实例。
     * 
     * @param context
     *            Context实例 
     * @param noteId
     *            Alarm的ID
     * @return 返回与设定的ID值相应的Intent     
     */
    private static PendingIntent getPendingIntent(Context context, long noteId)
    {
        Intent i = new Intent("cn.elvoza.free.service.Alarm");
        if (noteId > -1)
        {
            i.putExtra("NoteId", noteId);
        }
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
        // action and replaces it with one carrying the new extra.
        return PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
