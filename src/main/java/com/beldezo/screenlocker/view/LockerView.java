/*
 * Draws a lock screen that unlocks when a finger is held on a pad while a scan bar sweeps down and
 * back up over it. One Timer ticking every 4 ms drives both the clock and the sweep by posting
 * numbered messages to a Handler that makes all view changes. Touch-down starts a sweep and
 * lifting the finger ends it; the completed pass count then decides between granting access and a
 * one-second denial. Results and taps go out through LockerViewListener, and a seek-bar panel sets
 * how many passes unlock.
 */
package com.beldezo.screenlocker.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldezo.screenlocker.R;
import com.beldezo.screenlocker.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class LockerView extends RelativeLayout implements OnTouchListener,
		OnClickListener, OnSeekBarChangeListener {

	private static final String LT = "LeftTopButton";
	private static final String RT = "RightTopButton";
	private static final String LB = "LeftBottomButton";
	private static final String RB = "RightBottomButton";

	private static final String SUCESS = "AcceddGranted";
	private static final String FAILED = "PermissionDenied";
	private static final String CYCLES = "cycles";

	/**
	 * Group and place codes passed to onCommand; a place is read within its group, so camera and
	 * main can share the value 1.
	 */
	private static final int GROUP_BOTTOM = 0;
	private static final int GROUP_TOP = 1;

	private static final int COMMAND_STORE = 0;
	private static final int COMMAND_CAMERA = 1;
	private static final int COMMAND_MAIN = 1;
	private static final int COMMAND_PHONE = 0;

	private RelativeLayout settingLayout;
	private SeekBar seekBar;
	private TextView hint;
	private Button confirm;

	private Context context;

	private ImageView scanner;
	private RelativeLayout fingerPrint;
	private RelativeLayout.LayoutParams scannerLayoutParams;

	private boolean isScanning = false;
	/**
	 * Direction of the sweep: true while the bar moves down the pad, false on the way back up.
	 */
	private boolean down = true;
	private boolean isSettingPanelShow = false;
	/**
	 * timeCount counts Timer ticks since the last clock refresh; scanCount counts the down-and-up
	 * passes completed in the current scan.
	 */
	private int timeCount = 0;
	private int scanCount = 0;

	/**
	 * The Timer period in milliseconds, and the pixels the bar moves on each tick.
	 */
	private static int timeinterval = 4;
	private static int disinterval = 2;

	private int fingerHeight;
	private float screenWidth = 720;

	private int minScannerHeight = 20;
	private int maxScannerHeight = 70;

	/**
	 * trueScaningCount passes unlock; on reaching maxScaningCount, always two more, the scan ends
	 * on its own.
	 */
	private int maxScaningCount = 3;
	private int trueScaningCount = 1;

	private Vibrator mVibrator;

	private Timer timer;
	private TimerTask timerTask;
	private Handler handler;

	private TextView statusTextView;
	private TextView dateTextView;
	private TextView timeTextView;

	private ImageView statusImage;
	private ImageView phone;
	private ImageView camera;
	private ImageView bottomleft;
	private ImageView bottomright;

	private LockerViewListener listener;

	public void setLockerViewListener(LockerViewListener l) {
		listener = l;
	}

	/**
	 * The context must be an Activity, because initData casts it to read the display width, and a
	 * MainActivity for setHint to save the cycle count.
	 */
	public LockerView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.activity_main, this, true);
		initData();
		initView();
	}

	public void showConnectedView(boolean state) {
		if (state) {
			bottomleft.setBackgroundResource(R.drawable.icon_gamecenter);
		} else {
			bottomleft.setBackgroundResource(R.drawable.settings);
		}
	}

	public void showSettingPanel() {
		seekBar.setProgress(trueScaningCount);
		setHint(trueScaningCount);
		settingLayout.setVisibility(View.VISIBLE);
		isSettingPanelShow = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the fingerprint pad reacts, and only while the settings panel is closed.
		if (v.getId() == R.id.activity_main_fingerprint && !isSettingPanelShow) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startScanner();
				// Consuming the down event keeps the following up or cancel events coming to this
				// listener.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isScanning == true) {
					endScanner();
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_main_status_image:
			listener.onSettingClick();
			break;
		case R.id.activity_main_sheet_phone:
			FlurryAgent.logEvent(LT);
			listener.onCommand(GROUP_TOP, COMMAND_PHONE);
			break;
		case R.id.activity_main_sheet_camera:
			FlurryAgent.logEvent(RT);
			listener.onCommand(GROUP_TOP, COMMAND_CAMERA);
			break;
		case R.id.activity_main_sheet_gamecenter:
			FlurryAgent.logEvent(LB);
			listener.onCommand(GROUP_BOTTOM, COMMAND_MAIN);
			break;
		case R.id.activity_main_sheet_appstore:
			FlurryAgent.logEvent(RB);
			listener.onCommand(GROUP_BOTTOM, COMMAND_STORE);
			break;
		case R.id.lockerview_confirm:
			hideSettingPanel();
			break;
		default:
			break;
		}

	}

	/**
	 * Keeps the automatic stop two passes beyond the unlocking count; for example, cycles 1 gives
	 * a limit of 3.
	 */
	public void setCycles(int cycles) {
		trueScaningCount = cycles;
		maxScaningCount = trueScaningCount + 2;
	}

	private void initData() {
		// Bar heights scale with width: on a 720 px screen the bar runs from (int)(720 × 0.027778)
		// = 20 px to 180 px.
		screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		minScannerHeight = (int) (screenWidth * 0.027778);
		maxScannerHeight = (int) (screenWidth * 0.25);
		// Created on the constructing thread, so messages from the Timer and worker threads make
		// their view changes there: 0 clock, 1 scan step, 2 grant, 3 finish, 4 restore the locked
		// text.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					refreshTime();
					break;
				case 1:
					simulateScan();
					break;
				case 2:
					unlockDevice();
					break;
				case 3:
					listener.onFinish();
					break;
				case 4:
					// Skipped when a new scan began during the one-second denial, so the scanning
					// text stays.
					if (!isScanning) {
						statusTextView.setText(context.getString(R.string.DEVICE_LOCKED) + "  ");
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initHeight() {
		fingerHeight = fingerPrint.getHeight();
	}

	private void initView() {
		settingLayout = findViewById(R.id.lockerview_setting);
		seekBar = findViewById(R.id.lockerview_seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		hint = findViewById(R.id.lockerview_hint);
		confirm = findViewById(R.id.lockerview_confirm);
		confirm.setOnClickListener(this);

		fingerPrint = findViewById(R.id.activity_main_fingerprint);
		scanner = findViewById(R.id.activit_main_scanner);
		fingerPrint.setOnTouchListener(this);
		scannerLayoutParams = (RelativeLayout.LayoutParams) scanner.getLayoutParams();
		scannerLayoutParams.height = minScannerHeight;
		scanner.setLayoutParams(scannerLayoutParams);

		statusTextView = findViewById(R.id.activity_main_status_text);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica Neue CE 55 Roman.ttf");
		statusTextView.setTypeface(tf);
		statusTextView.setText(context.getString(R.string.DEVICE_LOCKED) + "  ");
		
		statusImage = findViewById(R.id.activity_main_status_image);
		statusImage.setOnClickListener(this);
		dateTextView = findViewById(R.id.activity_main_date_text);
		timeTextView = findViewById(R.id.activity_main_time_text);

		phone = findViewById(R.id.activity_main_sheet_phone);
		phone.setOnClickListener(this);
		camera = findViewById(R.id.activity_main_sheet_camera);
		camera.setOnClickListener(this);
		bottomleft = findViewById(R.id.activity_main_sheet_gamecenter);
		bottomleft.setOnClickListener(this);
		bottomright = findViewById(R.id.activity_main_sheet_appstore);
		bottomright.setOnClickListener(this);

		refreshDate();
		refreshTime();

	}

	private void refreshTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		timeTextView.setText(formatter.format(curDate));

		// The date is rebuilt only when a clock refresh lands exactly on 00:00:00.
		if (curDate.getHours() == 0 & curDate.getMinutes() == 0 & curDate.getSeconds() == 0) {
			refreshDate();
		}
	}

	/**
	 * Ordinal suffix for each day of month, indexed directly by the 1-based day: 1 gives "st", 22
	 * gives "nd" and 11 gives "th"; index 0 is never used.
	 */
	private static String[] suffixes = { "th", "st", "nd", "rd", "th", "th",
			"th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
			"th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th",
			"th", "th", "th", "st" };

	private void refreshDate() {
		Date date = new Date(System.currentTimeMillis());
		// Produces the English month name, weekday name and day number joined by commas; the
		// suffix is then looked up from a separate Calendar's day.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"MMMMMMMMM,EEEEEEEEE,d", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);

		dateTextView.setText(formatter.format(date) + suffixes[day]);
	}

	private void startScanner() {

		listener.onScanning(true);
		scanCount = 0;
		// The pad height is read here, when a scan starts and layout has run, because simulateScan
		// measures the bar's position against it.
		initHeight();
		scanner.setVisibility(View.VISIBLE);
		isScanning = true;
		down = true;
		vibrate();
		statusImage.setBackgroundResource(R.drawable.led_yellow);
		statusTextView.setText(R.string.SCANNING);
		startTimer();
	}

	private void endScanner() {
		listener.onScanning(false);
		scanner.setVisibility(View.INVISIBLE);
		isScanning = false;
		scanner.setBackgroundResource(R.drawable.scanner_down);
		scannerLayoutParams.setMargins(0, 0, 0, 0);
		scanner.setLayoutParams(scannerLayoutParams);

		// Lifting the finger after exactly trueScaningCount completed passes unlocks. With cycles
		// 1, lifting during the second pass works, while lifting during the first or third does
		// not. An automatic end at maxScaningCount always denies.
		if (scanCount == trueScaningCount) {
			prepareToUnlock();
		} else {
			permissionDenied();
		}
	}

	private void permissionDenied() {
		FlurryAgent.logEvent(FAILED);
		statusTextView.setText(R.string.PERMISSION_DENIED);
		statusImage.setBackgroundResource(R.drawable.led_red);
		// After one second, message 4 puts the locked text back; the red LED stays until the next
		// scan turns it yellow.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(4);

			}
		});
		t.start();
	}

	/**
	 * One step of the sweep per Timer tick. Going down, the top margin advances by disinterval
	 * less part of the bar's height growth until it reaches the pad height. Going up, it recedes
	 * by disinterval until the margin reaches minus the bar height, which completes one pass.
	 */
	private void simulateScan() {
		if (down) {
			if (scannerLayoutParams.topMargin < fingerHeight) {

				int change = compressScanner((float) scannerLayoutParams.topMargin
						/ fingerHeight);

				// The height change is damped by screen width: a 720 px screen takes the second
				// branch, so 8 px of growth pulls the margin back 6 px.
				if (screenWidth > 720)
					change = change * 1 / 3;
				else if (screenWidth > 480)
					change = change * 3 / 4;
				else
					change = change * 7 / 8;

				scannerLayoutParams.setMargins(0, scannerLayoutParams.topMargin
						+ disinterval - change, 0, 0);

				scanner.setLayoutParams(scannerLayoutParams);

			} else {
				scannerLayoutParams.setMargins(0, fingerHeight, 0, 0);
				scanner.setLayoutParams(scannerLayoutParams);
				down = false;
				scanner.setBackgroundResource(R.drawable.scanner_up);
			}
		} else {
			if (scannerLayoutParams.topMargin > -scannerLayoutParams.height) {
				scannerLayoutParams.setMargins(0, scannerLayoutParams.topMargin
						- disinterval, 0, 0);
				compressScanner((float) scannerLayoutParams.topMargin
						/ fingerHeight);

				scanner.setLayoutParams(scannerLayoutParams);
			} else {
				scannerLayoutParams.setMargins(0, 0, 0, 0);
				scanner.setLayoutParams(scannerLayoutParams);
				scanner.setBackgroundResource(R.drawable.scanner_down);
				down = true;
				scanCount++;
				// This limit ends a scan when the finger is held on; scanCount is zeroed only
				// after endScanner has checked it.
				if (scanCount >= maxScaningCount) {
					endScanner();
					scanCount = 0;
				}
			}
		}
	}

	/**
	 * Sets the bar height from position, the top margin as a fraction of pad height, and returns
	 * the change. Below 0.3 the height rises linearly from min toward max, above 0.7 it falls
	 * back, and between them it stays. For example, 0.15 on a 720 px screen gives 0.5 × 160 + 20 =
	 * 100 px.
	 */
	private int compressScanner(float position) {

		int oldScannerHeight = scannerLayoutParams.height;
		if (position < 0.3) {
			scannerLayoutParams.height = (int) ((position / 0.3)
					* (maxScannerHeight - minScannerHeight) + minScannerHeight);
		} else if (position > 0.7) {
			scannerLayoutParams.height = (int) (((1 - position) / 0.3)
					* (maxScannerHeight - minScannerHeight) + minScannerHeight);
		}
		return scannerLayoutParams.height - oldScannerHeight;
	}

	private void prepareToUnlock() {
		vibrate();
		// Message 2 is posted after 100 ms; unlockDevice then posts message 3, so onFinish runs
		// after the granted text and green LED are set.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(2);
			}
		});
		thread.start();

	}

	private void unlockDevice() {
		statusTextView.setText(R.string.ACCESS_GRANTED);
		statusImage.setBackgroundResource(R.drawable.led_green);
		handler.sendEmptyMessage(3);
		FlurryAgent.logEvent(SUCESS);
	}

	private void startTimer() {
		if (timer == null) {
			// The timer runs while the view is attached, for the clock, and sends scan steps only
			// while scanning. A cancelled Timer cannot be scheduled again, so stopTimer drops it and
			// the next start builds a new Timer and task.
			timer = new Timer("scanner", false);
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if (isScanning) {
						handler.sendEmptyMessage(1);
					}
					timeCount++;
					// With a 4 ms period, 1000 / 4 = 250 ticks give roughly one second between
					// clock refreshes.
					if (1000 / timeinterval == timeCount) {
						handler.sendEmptyMessage(0);
						timeCount = 0;
					}
				}
			};
			timer.scheduleAtFixedRate(timerTask, 0, timeinterval);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		super.onDetachedFromWindow();
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void vibrate() {
		if (mVibrator == null) {
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		mVibrator.vibrate(100);
	}

	/**
	 * Saves the cycle count as a string preference on every call, including seek-bar moves before
	 * confirm; the hint shows the count plus one.
	 */
	private void setHint(int cycle) {
		((MainActivity) context).writePreference(CYCLES, String.valueOf(cycle));
		String prefix = getResources().getString(R.string.SEEKBAR_HINT_PREFIX);
		hint.setText(prefix + " (" + (cycle + 1) + ")");
	}

	private void hideSettingPanel() {
		settingLayout.setVisibility(View.GONE);
		isSettingPanelShow = false;
		int cycles = seekBar.getProgress();
		setCycles(cycles);

	}

	/**
	 * Callbacks to the host: scan start and stop, unlock finished, settings tap, and shortcut taps
	 * as group and place codes.
	 */
	public interface LockerViewListener {
		public void onScanning(boolean isScanning);

		public void onFinish();

		public void onSettingClick();

		public void onCommand(int group, int place);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setHint(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
