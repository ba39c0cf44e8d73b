/*
 * Robolectric tests that drive showViewService, BootReceiver and the screen and phone broadcasts,
 * then check only what the app leaves behind. Those traces are whether the system keyguard lock is
 * enabled, how many receivers wait for screen-off, and which activities and services were started.
 * Service tests build one service with a controller and feed it a series of start intents with
 * rising start ids. This shows how each new intent changes the state the previous one left. The
 * "preferenceStorage" file is the switch the boot path reads.
 */
package com.beldezo.screenlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldezo.screenlocker.activity.MainActivity;
import com.beldezo.screenlocker.receiver.BootReceiver;
import com.beldezo.screenlocker.service.showViewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Asks a newly made keyguard lock for its enabled flag, so the tests count on the shadow
	 * reporting what the service did to its own lock.
	 */
	private boolean keyguardEnabled() {
		KeyguardManager manager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(manager.newKeyguardLock("test"));
		return lock.isEnabled();
	}

	/** How many receivers wait for screen-off: the service's, once armed. */
	private int screenReceivers() {
		return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size();
	}

	/**
	 * Start intent carrying the string "stop" extra; the tests pass "false", "", "TRUE" and "true"
	 * to cover each branch.
	 */
	private static Intent stop(String value) {
		return new Intent().putExtra("stop", value);
	}

	@Test
	public void stopExtraArmsAndDisarmsTheLocker() {
		// A first start with "false" must both disable the keyguard and register exactly one
		// screen-off receiver.
		ServiceController<showViewService> service = Robolectric.buildService(showViewService.class, stop("false"))
				.create().startCommand(0, 1);
		assertFalse(keyguardEnabled());
		assertEquals(1, screenReceivers());

		// Repeating "false" and then sending an empty value must not register a second receiver or
		// undo the first.
		service.withIntent(stop("false")).startCommand(0, 2);
		assertEquals(1, screenReceivers());
		service.withIntent(stop("")).startCommand(0, 3);
		assertEquals(1, screenReceivers());
		assertFalse(keyguardEnabled());

		// Upper-case "TRUE" still disarms, so the value is compared without regard to case.
		service.withIntent(stop("TRUE")).startCommand(0, 4);
		assertTrue(keyguardEnabled());
		assertEquals(0, screenReceivers());
		// A second stop while already disarmed leaves the count at zero rather than failing.
		service.withIntent(stop("true")).startCommand(0, 5);
		assertEquals(0, screenReceivers());
	}

	@Test
	public void bootStartsTheServiceWhichArmsOnlyWhenSetAsDefault() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(showViewService.class.getName(), started.getComponent().getClassName());

		// Without the "setasdefault" preference the boot-started service leaves the keyguard on
		// and listens for nothing.
		ServiceController<showViewService> service = Robolectric.buildService(showViewService.class, started)
				.create().startCommand(0, 1);
		assertTrue(keyguardEnabled());
		assertEquals(0, screenReceivers());

		app.getSharedPreferences("preferenceStorage", Context.MODE_PRIVATE).edit()
				.putString("setasdefault", "true").commit();
		// The same boot intent arms the service once the preference reads "true", so the service
		// checks it on every start.
		service.withIntent(started).startCommand(0, 2);
		assertFalse(keyguardEnabled());
		assertEquals(1, screenReceivers());
	}

	@Test
	public void screenOffWhileArmedShowsTheLockScreen() {
		Robolectric.buildService(showViewService.class, stop("false")).create().startCommand(0, 1);
		// Cleared so the next started service can only be the one launched in response to
		// screen-off.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();

		Intent lockScreen = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), lockScreen.getComponent().getClassName());
		// NEW_TASK is required because the activity is started from outside an activity.
		assertTrue((lockScreen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(showViewService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void phoneStateMovesTheLockScreenAside() {
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();

		Intent lockScreen = shadowOf(app).getNextStartedActivity();
		assertTrue(lockScreen.getBooleanExtra("hide", false));
		// Launching with the "hide" intent goes through handleIntent in onCreate, which moves the
		// task back.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, lockScreen).setup().get();
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// A lock screen already up gets the intent anew (singleTask) and steps aside the same way.
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(shadowOf(shown.get()).isTaskMovedToBack());
		shown.newIntent(lockScreen);
		assertTrue(shadowOf(shown.get()).isTaskMovedToBack());
	}
}
