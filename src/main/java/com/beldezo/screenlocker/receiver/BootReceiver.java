/*
 * Starts the locker service whenever this receiver gets a broadcast; the service's onStart then
 * reads the saved preference to decide whether to lock.
 */
package com.beldezo.screenlocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldezo.screenlocker.service.showViewService;

public class BootReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context,showViewService.class); 
		context.startService(i);
	}
}
