package com.beldezo.screenlocker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.beldezo.screenlocker.service.showViewService;
import com.beldezo.screenlocker.view.LockerView;
import com.beldezo.screenlocker.view.LockerView.LockerViewListener;

/**
 * Hosts the lock screen. The launcher opens it, which makes it the default locker, and the screen
 * receiver opens it on screen-off, or with "hide" to step aside for a call.
 */
public class MainActivity extends Activity implements LockerViewListener {
	private LockerView lockerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lockerView = new LockerView(this);
		lockerView.setLockerViewListener(this);
		// The number of passes chosen in the settings panel, saved as LockerView's seek bar moves.
		String cycles = getSharedPreferences("preferenceStorage", MODE_PRIVATE).getString("cycles", "");
		if (cycles.length() != 0) {
			lockerView.setCycles(Integer.parseInt(cycles));
		}
		setContentView(lockerView);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			// Opened from the launcher: this becomes the default locker, and the service arms itself
			// from that preference.
			writePreference("setasdefault", "true");
			startService(new Intent(this, showViewService.class));
		}
		if (intent.getBooleanExtra("hide", false)) {
			moveTaskToBack(true);
		}
	}

	public void writePreference(String key, String value) {
		SharedPreferences prefs = getSharedPreferences("preferenceStorage", MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

	@Override
	public void onScanning(boolean isScanning) {
	}

	@Override
	public void onFinish() {
		finish();
	}

	@Override
	public void onSettingClick() {
		lockerView.showSettingPanel();
	}

	@Override
	public void onCommand(int group, int place) {
		Intent intent;
		if (group == 1) {
			// Top row: 0 the phone, 1 the camera.
			intent = new Intent(place == 0 ? Intent.ACTION_DIAL : MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		} else if (place == 1) {
			// Bottom row: 1 the home screen, 0 this app's page in the store.
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		}
		startActivity(intent);
	}
}
