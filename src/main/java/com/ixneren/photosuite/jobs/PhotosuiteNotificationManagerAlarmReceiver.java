/*
 * Receives the broadcasts from alarms that PhotosuiteNotifier.scheduleAlarm sets and passes each
 * intent back to the notifier for display.
 */
package com.ixneren.photosuite.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhotosuiteNotificationManagerAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PhotosuiteNotifier.getInstance().onAlarmReceived(context, intent);
	}
}
