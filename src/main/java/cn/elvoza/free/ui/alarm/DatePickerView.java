/*
 * A dialog body that pairs a DatePicker with a label showing the chosen date in the device's long
 * date format. The Date constructor inflates dialog_date, seeds the picker and the label from the
 * given date, and attaches a listener that keeps its own calendar and the label in step with the
 * picker. Callers read the choice through getYear, getMonth and getDayOfMonth, which query the
 * picker itself, so the month is 0-based as Calendar.MONTH expects.
 */
package cn.elvoza.free.ui.alarm;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvoza.free.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerView extends LinearLayout
{
    Calendar                     calendar;
    DatePicker                   datePicker;
    TextView                     text_dateTime;

    Context                      context;

    public DatePickerView(Context context, Date date)
    {
        super(context);

        this.context = context;

        // The children must be inflated before init looks them up.
        inflate(context, R.layout.dialog_date, this);
        init();

        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DatePicker takes its date-change listener through init, so the listener is registered
        // here.
        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new OnDatePickerChanged());
        updateLabel(calendar.getTime());
    }

    public DatePickerView(Context context, AttributeSet as)
    {
        super(context, as);

        init();
    }

    private void init()
    {
        text_dateTime = (TextView) findViewById(R.id.text_datetime);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
    }

    private void updateLabel(Date date)
    {
        text_dateTime.setText(DateFormat.getLongDateFormat(context).format(date));
    }

    private class OnDatePickerChanged implements DatePicker.OnDateChangedListener
    {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // The picker's getters give the same values as the callback's arguments.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            updateLabel(calendar.getTime());
        }

    };

    public int getYear()
    {
        return datePicker.getYear();
    }
    
    public int getMonth()
    {
        return datePicker.getMonth();
    }
    
    public int getDayOfMonth()
    {
        return datePicker.getDayOfMonth();
    }
}
