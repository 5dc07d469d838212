package cn.elvoza.free.ui.alarm;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * One row of the alarm table. The ringtone URI is stored in the created_date column.
 */
public class AlarmItemBean
{
	/**
	 * alarm TABLE 的标题列号。
	 */
	private static final int Title_COLUMN = 1;

	/**
	 * alarm TABLE 的时间列号。
	 */
	private static final int DateTime_COLUMN = 2;

	/**
	 * alarm TABLE 的铃声名称列号。
	 */
	private static final int RingTong_COLUMN = 3;

	/**
	 * alarm TABLE 的ID列号。
	 */
	private static final int ID_COLUMN = 0;

	private long					id;
	private String					title;
	private String					ringtong;
	/**
	 * Trigger time in epoch milliseconds, as passed to AlarmManager.RTC_WAKEUP.
	 */
	private long					datetime;
	/**
	 * Not read by the cursor constructor, so it stays 0 unless set explicitly.
	 */
	private int						type;
	
	/**
     * 属性 ID 的get方法。
     * 
     * @return Alarm的ID.
     */
	protected long getId()
	{
		return id;
	}

	/**
     * 属性 ID 的set方法。
     * 
     * @param id
     *            Alarm的新ID.
     */
	protected void setId(long id)
	{
		this.id = id;
	}
	
	/**
     * 属性 Title 的get方法。
     * 
     * @return Alarm的标题.
     */
	protected String getTitle()
	{
		return title;
	}

	/**
     * 属性 Title 的set方法。
     * 
     * @param title
     *            Alarm的新标题.
     */
	protected void setTitle(String title)
	{
		this.title = title;
	}

	/**
     * 属性 Datetime 的get方法。
     * 
     * @return Alarm的触发时间.
     */
	protected long getDatetime()
	{
		return datetime;
	}

	/**
     * 属性 Datetime 的set方法。
     * 
     * @param datetime
     *            Alarm的触发时间.
     */
	protected void setDatetime(long datetime)
	{
		this.datetime = datetime;
	}

	/**
     * 属性 Ringtong 的get方法。
     * 
     * @return Alarm的铃声.
     */
	protected String getRingtong()
	{
		return ringtong;
	}

	/**
     * 属性 Ringtong 的set方法。
     * 
     * @param ringtong
     *            Alarm的新铃声.
     */
	protected void setRingtong(String ringtong)
	{
		this.ringtong = ringtong;
	}

	/**
     * 属性 Type 的get方法。
     * 
     * @return Alarm的类型.
     */
	protected int getType()
	{
		return type;
	}

	/**
     * 属性 Type 的set方法。
     * 
     * @param type
     *            Alarm的新类型.
     */
	protected void setType(int type)
	{
		this.type = type;
	}
	
    /**
     * ALARM表的Projection数组
     */
    public static final String[] PROJECTION =
    { 
        "_id", 
        "title", 
        "date_time",
        "created_date", 
        "type"
    };
    
    /**
     * AlarmItemBean构造函数.
     * 
     * @param cursor
     *            AlarmItemBean的数据.
     */
    public AlarmItemBean(Cursor cursor)
    {
        // Reads by position, so the cursor must come from a query using PROJECTION: _id 0, title
        // 1, date_time 2, created_date 3. Index 4 (type) is not read.
        this.id = cursor.getLong(ID_COLUMN);
        this.title = cursor.getString(Title_COLUMN);
        this.datetime = cursor.getLong(DateTime_COLUMN);
        this.ringtong = cursor.getString(RingTong_COLUMN);
    }
	
	/**
	 * AlarmItemBean默认构造函数，以当前时间作为ID。
	 * 
	 */
	public AlarmItemBean()
	{
		Date now = new Date();
		// The default id is the current time in milliseconds. Callers that know the note id
		// overwrite it.
		this.id = now.getTime();
	}
	
	 /**
     * 设定用于保存到db中的内容.
     * 
     * @return 与db关联的内容.
     */
    public ContentValues getContentValues()
    {
        ContentValues contentValues = new ContentValues();
        // _id is included, so an insert uses this bean's id as the row key.
        contentValues.put("_id", getId());
        contentValues.put("title", getTitle());
        contentValues.put("date_time", getDatetime());
        // The ringtone goes into created_date, matching index 3 read by the cursor constructor.
        contentValues.put("created_date", getRingtong());
        contentValues.put("type", getType());

        return contentValues;
    }
}
