/*
 * The receiver of the evening alarm that MyService sets each time it runs (request code 800). It
 * starts MyService again, so the day's reminder alarms are set anew from the NOTIFI table, picking
 * up reminders switched on or off in NotificationList since the last run.
 */
package com.sellevan.pregnancy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReciverServ extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, MyService.class));
	}
}
