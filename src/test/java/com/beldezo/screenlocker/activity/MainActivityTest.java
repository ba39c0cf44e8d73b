/*
 * Robolectric tests of the lock screen as the user sees it: clock and date text, arming from the
 * launcher, scan timing on the fingerprint pad, the settings panel and the corner shortcuts.
 * Helpers find views by id and compare drawable resource ids read from shadows. runUntil steps the
 * main looper one task at a time because the clock and the scan bar advance through posted tasks.
 * Preferences written in one test step, like "cycles", are read again by each new activity's
 * onCreate.
 */
package com.beldezo.screenlocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldezo.screenlocker.R;
import com.beldezo.screenlocker.service.showViewService;
import com.beldezo.screenlocker.view.LockerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, so onCreate has read "cycles"
	 * and handled the intent before any assertion.
	 */
	private static MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static MainActivity launch() {
		// Explicit component with no action, so the ACTION_MAIN branch in handleIntent does not
		// run.
		return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	/**
	 * Returns the resource id the background drawable was inflated from, comparable with
	 * R.drawable constants.
	 */
	private static int background(MainActivity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Synthetic touch at (10, 10) with zero timestamps, dispatched straight to the fingerprint
	 * pad.
	 */
	private static void touchPad(MainActivity activity, int action) {
		activity.findViewById(R.id.activity_main_fingerprint)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** Runs the main looper's tasks one at a time, as the scan timer posts them, until done. */
	private static void runUntil(BooleanSupplier done) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Wall-clock cap of 20 seconds so a condition that never becomes true fails instead of
		// hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When the looper is idle it waits a millisecond and checks again. Otherwise it runs
			// one task, so the condition is tested between steps and a sweep boundary is not
			// skipped.
			if (looper.isIdle()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			} else {
				looper.runOneTask();
			}
		}
	}

	/** Runs scan steps until the bar has finished one more sweep down and back up. */
	private static void runOnePass(MainActivity activity) {
		// The background becomes scanner_up when a sweep down ends and scanner_down when the sweep
		// up ends, so waiting for both marks one full pass.
		runUntil(() -> background(activity, R.id.activit_main_scanner) == R.drawable.scanner_up);
		runUntil(() -> background(activity, R.id.activit_main_scanner) == R.drawable.scanner_down);
	}

	@Test
	public void launcherStartShowsLockScreenAndArmsTheLocker() {
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

		assertTrue(text(activity, R.id.activity_main_time_text).matches("\\d\\d:\\d\\d"));
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Ordinal suffix: day 21 gives "st", day 12 gives "th" because 11 to 13 are excluded, and
		// day 23 gives "rd".
		String suffix = day % 10 == 1 && day != 11 ? "st"
				: day % 10 == 2 && day != 12 ? "nd" : day % 10 == 3 && day != 13 ? "rd" : "th";
		assertEquals(new SimpleDateFormat("MMMM,EEEE,d", Locale.ENGLISH).format(now.getTime()) + suffix,
				text(activity, R.id.activity_main_date_text));
		assertEquals("Device Locked", text(activity, R.id.activity_main_status_text));
		// The clock keeps ticking while no scan runs.
		((TextView) activity.findViewById(R.id.activity_main_time_text)).setText("");
		// The field was blanked, so a match here can only come from a later clock update.
		runUntil(() -> text(activity, R.id.activity_main_time_text).matches("\\d\\d:\\d\\d"));

		assertEquals("true", activity.getSharedPreferences("preferenceStorage", Context.MODE_PRIVATE)
				.getString("setasdefault", ""));
		// Only the ACTION_MAIN start queues the service.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(showViewService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void otherStartsLeaveTheLockerAsItIs() {
		MainActivity activity = launch();

		assertFalse(activity.getSharedPreferences("preferenceStorage", Context.MODE_PRIVATE)
				.contains("setasdefault"));
		assertEquals(null, shadowOf(activity).getNextStartedService());
	}

	@Test
	public void liftingAfterTheChosenPassesUnlocks() {
		// No "cycles" preference means the seek bar's default of 1, so the finger must be lifted
		// during pass 2.
		MainActivity activity = launch();
		touchPad(activity, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activit_main_scanner).getVisibility());
		assertEquals("Scanning…", text(activity, R.id.activity_main_status_text));
		assertEquals(R.drawable.led_yellow, background(activity, R.id.activity_main_status_image));

		runOnePass(activity);
		touchPad(activity, MotionEvent.ACTION_UP);
		// Unlocking calls onFinish, which finishes the activity; waiting on isFinishing catches
		// that.
		runUntil(activity::isFinishing);

		assertEquals("Access Granted", text(activity, R.id.activity_main_status_text));
		assertEquals(R.drawable.led_green, background(activity, R.id.activity_main_status_image));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A granted scan vibrates for 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void liftingEarlyIsDeniedAndTheLockedTextComesBack() {
		MainActivity activity = launch();
		touchPad(activity, MotionEvent.ACTION_DOWN);
		// Lifting before any pass completes is too early with one chosen pass.
		touchPad(activity, MotionEvent.ACTION_UP);

		assertEquals("Permission Denied", text(activity, R.id.activity_main_status_text));
		assertEquals(R.drawable.led_red, background(activity, R.id.activity_main_status_image));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.activit_main_scanner).getVisibility());
		runUntil(() -> text(activity, R.id.activity_main_status_text).equals("Device Locked"));
		// The status text resets to "Device Locked" but the LED stays red.
		assertEquals(R.drawable.led_red, background(activity, R.id.activity_main_status_image));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void scanHeldPastItsSparePassesEndsItselfDenied() {
		// With 0 chosen passes the scan ends itself after 2.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferenceStorage", Context.MODE_PRIVATE)
				.edit().putString("cycles", "0").commit();
		MainActivity activity = launch();
		touchPad(activity, MotionEvent.ACTION_DOWN);

		runOnePass(activity);
		// After one pass with 0 chosen the scan is still running; only the second pass ends it.
		assertEquals("Scanning…", text(activity, R.id.activity_main_status_text));
		runOnePass(activity);

		assertEquals("Permission Denied", text(activity, R.id.activity_main_status_text));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.activit_main_scanner).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void settingsPanelChoosesAndKeepsTheNumberOfPasses() {
		MainActivity activity = launch();
		View panel = activity.findViewById(R.id.lockerview_setting);
		assertEquals(View.GONE, panel.getVisibility());

		// Tapping the status image reaches onSettingClick, which shows the panel.
		activity.findViewById(R.id.activity_main_status_image).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		SeekBar seekBar = activity.findViewById(R.id.lockerview_seekbar);
		assertEquals(1, seekBar.getProgress());
		// The hint shows the seek bar progress plus one: progress 1 gives pass (2).
		assertEquals("Lift your finger during pass (2)", text(activity, R.id.lockerview_hint));
		// The pad does not scan while the panel shows.
		touchPad(activity, MotionEvent.ACTION_DOWN);
		assertEquals("Device Locked", text(activity, R.id.activity_main_status_text));

		// The value is stored as the bar moves, before Confirm is pressed.
		seekBar.setProgress(0);
		assertEquals("0", activity.getSharedPreferences("preferenceStorage", Context.MODE_PRIVATE)
				.getString("cycles", ""));
		activity.findViewById(R.id.lockerview_confirm).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// With 0 passes, lifting before any pass completes unlocks.
		touchPad(activity, MotionEvent.ACTION_DOWN);
		touchPad(activity, MotionEvent.ACTION_UP);
		runUntil(activity::isFinishing);

		// A fresh activity reads "cycles" in onCreate, proving the choice outlives the first one.
		MainActivity next = launch();
		touchPad(next, MotionEvent.ACTION_DOWN);
		touchPad(next, MotionEvent.ACTION_UP);
		runUntil(next::isFinishing);
		assertEquals("Access Granted", text(next, R.id.activity_main_status_text));
	}

	@Test
	public void cornerShortcutsOpenTheirApps() {
		MainActivity activity = launch();

		// Phone and camera are the top row (group 1, places 0 and 1) in onCommand.
		activity.findViewById(R.id.activity_main_sheet_phone).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.activity_main_sheet_camera).performClick();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
				shadowOf(activity).getNextStartedActivity().getAction());
		// The bottom-left view, despite its id, starts the home screen (place 1).
		activity.findViewById(R.id.activity_main_sheet_gamecenter).performClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		activity.findViewById(R.id.activity_main_sheet_appstore).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is built from the running package name.
		assertEquals(Uri.parse("market://details?id=com.beldezo.screenlocker"), store.getData());
	}

	@Test
	public void connectedViewSwitchesTheBottomLeftIcon() {
		MainActivity activity = launch();
		// LockerView is the direct parent of the fingerprint pad, which gives the test a handle on
		// it.
		LockerView lockerView = (LockerView) activity.findViewById(R.id.activity_main_fingerprint).getParent();

		// The connected view shows the game-center icon in the bottom-left corner, and the other
		// view shows the settings icon there.
		lockerView.showConnectedView(true);
		assertEquals(R.drawable.icon_gamecenter, background(activity, R.id.activity_main_sheet_gamecenter));
		lockerView.showConnectedView(false);
		assertEquals(R.drawable.settings, background(activity, R.id.activity_main_sheet_gamecenter));
	}
}
