package cn.elvoza.free.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.elvoza.free.ui.alarm.AlarmUtil;

/**
 * Ignores the intent's action, so any broadcast delivered here rebuilds all alarms.
 */
public class StartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		/**
		* cancel the alarm if it exists, and then set the alarms again.
		*/
		AlarmUtil.cancelAlarm(context);
		AlarmUtil.setAlarms(context);
	}
}
