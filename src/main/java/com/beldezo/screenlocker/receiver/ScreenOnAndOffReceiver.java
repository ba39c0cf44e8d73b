/*
 * Brings up the locker activity for some screen and phone broadcasts, then restarts the locker
 * service. A phone-state change opens the activity with a "hide" extra and screen-off opens it
 * plainly. Every other action only starts the service, whose onStart re-reads the saved
 * preference.
 */
package com.beldezo.screenlocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldezo.screenlocker.activity.MainActivity;
import com.beldezo.screenlocker.service.showViewService;

public class ScreenOnAndOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			Intent activityIntent = new Intent(context, MainActivity.class);
			activityIntent.putExtra("hide", true);
			// A receiver's context is not an activity, so starting an activity from it needs a new
			// task.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
		} else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
			Intent activityIntent = new Intent(context, MainActivity.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
		}

		Intent i = new Intent(context, showViewService.class);
		context.startService(i);

	}
}
