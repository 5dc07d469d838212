/*
 * A dialog body that pairs a TimePicker with a label showing the chosen time in the device's time
 * format. Both constructors inflate dialog_time and call init, which registers a listener that
 * copies hour and minute into the view's calendar and redraws the label. The Date constructor also
 * seeds the picker and the label from the given date. Callers read the choice through getHour and
 * getMinute.
 */
package cn.elvoza.free.ui.alarm;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.elvoza.free.R;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends LinearLayout
{
    Calendar         calendar;
    TimePicker       timePicker;
    TextView         text_dateTime;

    Context          context;

    public TimePickerView(Context context, Date date)
    {
        super(context);

        this.context = context;

        inflate(context, R.layout.dialog_time, this);
        init();

        // calendar is assigned before the picker is set because setting the hour can fire the
        // listener, which writes to calendar.
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY gives 0–23, the range setCurrentHour takes even when the picker shows
        // 12-hour time.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        updateLabel(calendar.getTime());
    }

    public TimePickerView(Context context, AttributeSet as)
    {
        super(context, as);

        this.context = context;
        inflate(context, R.layout.dialog_time, this);
        init();
        // Created so the listener has a calendar to write to; it holds the current moment.
        calendar = Calendar.getInstance();
    }

    private void init()
    {
        text_dateTime = (TextView) findViewById(R.id.text_datetime);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setOnTimeChangedListener(new OnTimePickerChanged());
    }

    private void updateLabel(Date date)
    {
        text_dateTime.setText(DateFormat.getTimeFormat(context).format(date));
    }

    /**
     * 
     * @Name OnTimePickerChanged
     * @Description Keeps the label on the time the picker shows.
     */
    private class OnTimePickerChanged implements TimePicker.OnTimeChangedListener
    {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour)
        {
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            // Only hour and minute change; the date part stays as seeded, and the label does not
            // show it anyway.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            updateLabel(calendar.getTime());
        }

    };
    
    public int getHour()
    {
        // Returns 0–23 whatever the display mode, e.g. 2 PM gives 14.
        return timePicker.getCurrentHour();
    }
    
    public int getMinute()
    {
        return timePicker.getCurrentMinute();
    }
}
