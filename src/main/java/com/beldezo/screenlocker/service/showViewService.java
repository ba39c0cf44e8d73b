/*
 * Switches the replacement lock screen on or off. onCreate prepares a keyguard lock and a
 * screen-event receiver. Each onStart call takes a "stop" value from the starting intent or,
 * failing that, from the saved "setasdefault" preference. The stop flag records whether the
 * receiver is registered and the system keyguard disabled, so the two always change together, and
 * onDestroy undoes both.
 */
package com.beldezo.screenlocker.service;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.beldezo.screenlocker.receiver.ScreenOnAndOffReceiver;

public class showViewService extends Service {
	private KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;

	private ScreenOnAndOffReceiver screenReceiver;
	private IntentFilter screenFilter;

	/**
	 * True while the receiver is unregistered and the system keyguard is enabled; it prevents
	 * unregistering twice, which the platform rejects with an exception.
	 */
	private boolean stop;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("");

		screenReceiver = new ScreenOnAndOffReceiver();
		screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
		screenFilter.setPriority(Integer.MAX_VALUE);

		// The locker starts out stopped
		stop = true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		String stopValue = null;
		if (intent != null) {
			stopValue = intent.getStringExtra("stop");
		}
		if (stopValue == null) {
			// Without a "stop" extra the preference decides. An unset preference reads as "",
			// which is false, so stopValue becomes "true" and the locker stays stopped.
			stopValue = String.valueOf(!Boolean.valueOf(readPreference("setasdefault")));
		}

		// An empty "stop" extra leaves the current state untouched.
		if (stopValue.length() != 0) {
			if (Boolean.valueOf(stopValue) == true) {
				if (stop == false) {
					this.unregisterReceiver(screenReceiver);
					stop = true;
					keyguardLock.reenableKeyguard();
				}
			} else {
				if (stop == true) {
					keyguardLock.disableKeyguard();
					this.registerReceiver(screenReceiver, screenFilter);
					stop = false;
				}

			}
		}

	}

	@Override
	public void onDestroy() {
		if (stop == false) {
			this.unregisterReceiver(screenReceiver);
			stop = true;
		}
		// Runs even when already stopped, so destroying the service always re-enables the system
		// keyguard.
		keyguardLock.reenableKeyguard();
	}

	/**
	 * Reads from the app-private "preferenceStorage" file and returns "" for a missing key.
	 */
	public String readPreference(String key) {
		SharedPreferences prefs = getSharedPreferences("preferenceStorage", MODE_PRIVATE);
		return prefs.getString(key, "");
	}

}
