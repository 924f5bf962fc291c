/*
 * Runs a one-screen sound prank. The user picks one of three trigger modes with toggle buttons,
 * picks a sound from a dialog, then presses the arm button to play it. changeMode is the single
 * place that keeps the toggles, the visible controls and the accelerometer registration in step
 * with mMode. Touch plays at once, timer plays after mTime milliseconds on a Timer thread, and
 * motion waits for sensorListener to see a jump in acceleration. Sounds load into a SoundPool in
 * onCreate and play through playSound at a volume fixed at start-up, while SharedPreferences count
 * launches and decide whether onResume shows a rating prompt.
 */
package co.evrazo.whofarted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WhoFartedActivity extends Activity {

	/**
	 * MODE_DEFAULT and MODE_NONE share the value -1, so both fall into the last branch of
	 * changeMode, which hides every control.
	 */
	public static final int MODE_DEFAULT = -1;
	public static final int MODE_MOTION = 0;
	public static final int MODE_TOUCH = 1;
	public static final int MODE_TIMER = 2;
	public static final int MODE_NONE = -1;
	AlertDialog alertDialog;

	public int mMode = MODE_DEFAULT;
	/**
	 * Sound ID handed to playSound when playRandom is false; the weapon dialog overwrites it with
	 * a value from 1 to 16, and "Random Attack" leaves it unchanged.
	 */
	private int mSelectedSound = 6;
	private boolean hasAccelerometer = false;
	private boolean isAccelerometerRegistered = false;
	/**
	 * Set by any arm press and never cleared in this class; only sensorListener reads it.
	 */
	private boolean mArmed = false;
	/**
	 * The accelerometer's last x and y, which onSensorChanged compares each reading with; NaN
	 * after registering, until the first reading.
	 */
	private float mLastX;
	private float mLastY;

	public Random mRandom;
	public boolean playRandom = false;
	/**
	 * Limits motion mode to one play per arm press: armClick sets it true and the first qualifying
	 * sensor reading sets it false.
	 */
	public boolean playOnce = true;

	/**
	 * Timer-mode delay in milliseconds, seeded in onCreate from the counter text and changed in
	 * 5000 ms steps by the plus and minus buttons.
	 */
	public long mTime = 0;
	public Context mContext;

	private SensorManager mSensorManager;
	private Sensor mSensor;

	private ImageButton mArmButton;
	private ImageButton mSelectButton;
	private Button mIncButton;
	private Button mDecButton;
	private TextView mTimePicker;

	private ToggleButton motion_toggle;
	private ToggleButton timer_toggle;
	private ToggleButton touch_toggle;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Launch count read from and written back to the "TIMES" preference in onCreate; onResume
	 * prompts only once it is above 1.
	 */
	private int timesOpened = 0;
	private boolean prefsLoaded = false;
	/**
	 * Mirrors the "DIALOG" preference; OK and "Don't Ask Me Again" also clear it in memory, so the
	 * prompt stops for the rest of this activity's life.
	 */
	private boolean showDialog = true;

	public SoundPool mSoundPool;
	public HashMap<Integer, Integer> mSoundPoolMap;

	public AudioManager audioManager;
	public float curVolume;
	public float maxVolume;
	/**
	 * Left and right gain, each computed once in onCreate as the music stream's current volume
	 * over its maximum.
	 */
	public float leftVolume;
	public float rightVolume;
	public int priority;
	public int no_loop;
	public float normal_playback_rate;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		prefs = getSharedPreferences("PREFS", MODE_MULTI_PROCESS);
		prefsLoaded = true;
		showDialog = prefs.getBoolean("DIALOG", true);
		timesOpened = prefs.getInt("TIMES", 0);
		// The count includes this launch and is committed synchronously before the UI is set up.
		timesOpened++;

		prefsEditor = prefs.edit();
		prefsEditor.putInt("TIMES", timesOpened);
		prefsEditor.commit();

		motion_toggle = (ToggleButton) findViewById(R.id.toggleButtonMotion);
		timer_toggle = (ToggleButton) findViewById(R.id.toggleButtonTimer);
		touch_toggle = (ToggleButton) findViewById(R.id.toggleButtonTouch);
		mTimePicker = (TextView) findViewById(R.id.counter);
		mIncButton = (Button) findViewById(R.id.buttonplus);
		mDecButton = (Button) findViewById(R.id.buttonminus);
		mSelectButton = (ImageButton) findViewById(R.id.imageButtonChoose);
		mArmButton = (ImageButton) findViewById(R.id.imageButtonArm);

		mSensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
		mRandom = new Random();
		mContext = getApplicationContext();

		mArmButton.setBackgroundColor(Color.TRANSPARENT);
		mSelectButton.setBackgroundColor(Color.TRANSPARENT);

		// Up to 4 streams can play at once, all on the music stream, so playback follows media
		// volume.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		// SoundPool.load works asynchronously, so a sound requested very soon after start may not
		// be ready to play yet.
		mSoundPoolMap.put(0, mSoundPool.load(mContext, R.raw.fart1, 1));
		mSoundPoolMap.put(1, mSoundPool.load(mContext, R.raw.fart2, 1));
		mSoundPoolMap.put(2, mSoundPool.load(mContext, R.raw.fart3, 1));
		mSoundPoolMap.put(3, mSoundPool.load(mContext, R.raw.fart4, 1));
		mSoundPoolMap.put(4, mSoundPool.load(mContext, R.raw.fart5, 1));
		mSoundPoolMap.put(5, mSoundPool.load(mContext, R.raw.fart6, 1));
		mSoundPoolMap.put(6, mSoundPool.load(mContext, R.raw.fart7, 1));
		mSoundPoolMap.put(7, mSoundPool.load(mContext, R.raw.fart8, 1));
		mSoundPoolMap.put(8, mSoundPool.load(mContext, R.raw.fartsqueak1, 1));
		mSoundPoolMap.put(9, mSoundPool.load(mContext, R.raw.fartsqueak2, 1));
		mSoundPoolMap.put(10, mSoundPool.load(mContext, R.raw.fartsqueak3, 1));
		mSoundPoolMap.put(11, mSoundPool.load(mContext, R.raw.fartwav1, 1));
		mSoundPoolMap.put(12, mSoundPool.load(mContext, R.raw.fartwav2, 1));
		mSoundPoolMap.put(13, mSoundPool.load(mContext, R.raw.fartwav3, 1));
		mSoundPoolMap.put(14, mSoundPool.load(mContext, R.raw.fartwav4, 1));
		mSoundPoolMap.put(15, mSoundPool.load(mContext, R.raw.fartburst, 1));

		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Float division: with current 10 and maximum 15 both channels get about 0.67; a muted
		// stream gives 0.
		leftVolume = curVolume / maxVolume;
		rightVolume = curVolume / maxVolume;
		// Priority 1, no looping (0) and rate 1.0 are fixed arguments passed on every playSound
		// call.
		priority = 1;
		no_loop = 0;
		normal_playback_rate = 1f;

		// The first accelerometer listed is used; with none, hasAccelerometer stays false and
		// motion mode never registers a listener.
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			hasAccelerometer = true;
			mSensor = sensors.get(0);
		}

		OnClickListener armClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arming happens in every mode, but only the motion path reads the flag.
				mArmed = true;
				if (mMode == MODE_TOUCH) {
					playSound(mSelectedSound);
				} else if (mMode == MODE_MOTION) {
					// Motion mode plays nothing here; it re-enables one play for the next
					// qualifying sensor reading.
					playOnce = true;
				} else {
					// Each press makes its own Timer, so repeated presses queue one play per
					// press, and playSound runs on the timer thread, which ends after it.
					final Timer t = new Timer();
					// mTime is read at press time, so a later plus or minus press does not change
					// a play already scheduled.
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							playSound(mSelectedSound);
							t.cancel();
						}
					}, mTime);
				}
			}
		};

		OnClickListener chooseClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "Random Attack", "Burst (new)", "Power Fart", "Dog Fart", "Thug Fart", "Fear Fart", "Dirty Fart", "Bunny Fart", "Gangsta Fart", "Motor Fart", "Squeak Fart", "Squeaak Fart", "Squeeeeak Fart","Italian Fart","Uncle Fart",
						"Engine Fart", "Alien Fart" };

				AlertDialog.Builder builder = new AlertDialog.Builder(WhoFartedActivity.this);
				builder.setTitle("Choose Weapon");
				// -1 leaves no row pre-checked. The tapped row is matched by its label; "Random
				// Attack" only sets playRandom and keeps mSelectedSound as it was.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (items[item] == "Random Attack") {
							playRandom = true;
						} else if (items[item] == "Power Fart") {
							playRandom = false;
							mSelectedSound = 1;
						} else if (items[item] == "Dog Fart") {
							playRandom = false;
							mSelectedSound = 2;
						} else if (items[item] == "Thug Fart") {
							playRandom = false;
							mSelectedSound = 3;
						} else if (items[item] == "Fear Fart") {
							playRandom = false;
							mSelectedSound = 4;
						} else if (items[item] == "Dirty Fart") {
							playRandom = false;
							mSelectedSound = 5;
						} else if (items[item] == "Bunny Fart") {
							playRandom = false;
							mSelectedSound = 6;
						} else if (items[item] == "Gangsta Fart") {
							playRandom = false;
							mSelectedSound = 7;
						} else if (items[item] == "Motor Fart") {
							playRandom = false;
							mSelectedSound = 8;
						} else if (items[item] == "Squeak Fart") {
							playRandom = false;
							mSelectedSound = 9;
						} else if (items[item] == "Squeaak Fart") {
							playRandom = false;
							mSelectedSound = 10;
						} else if (items[item] == "Squeeeeak Fart") {
							playRandom = false;
							mSelectedSound = 11;
						} else if (items[item] == "Alien Fart") {
							playRandom = false;
							mSelectedSound = 12;
						} else if (items[item] == "Engine Fart") {
							playRandom = false;
							mSelectedSound = 13;
						} else if (items[item] == "Italian Fart") {
							playRandom = false;
							mSelectedSound = 14; 
						} else if (items[item] == "Uncle Fart") {
							playRandom = false;
							mSelectedSound = 15;
						} else if (items[item] == "Burst (new)") {
							playRandom = false;
							mSelectedSound = 16;
						}

						// The dialog closes after any tap, including the random choice.
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		};

		OnClickListener incDecClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus always adds 5 s. Minus subtracts only while mTime is above 6000, so from
				// 10000 it drops to 5000 and then stays there. The counter shows whole seconds.
				if (v == mIncButton)
					mTime += 5000;
				else if (mTime > 6000)
					mTime -= 5000;
				mTimePicker.setText(String.valueOf(mTime / 1000));
			}
		};

		OnClickListener toggleClick = new OnClickListener() {
			public void onClick(View view) {
				// Tapping a checked toggle unchecks it, which leaves mode_none true and hides
				// every control; checking one lets changeMode uncheck the other two.
				boolean mode_none = true;
				ToggleButton tb = (ToggleButton) view;

				if (tb == motion_toggle) {
					if (tb.isChecked()) {
						changeMode(MODE_MOTION);
						mode_none = false;
					}
				} else if (tb == timer_toggle) {
					if (tb.isChecked()) {
						changeMode(MODE_TIMER);
						mode_none = false;
					}
				} else {
					if (tb.isChecked()) {
						changeMode(MODE_TOUCH);
						mode_none = false;
					}
				}

				if (mode_none) {
					changeMode(MODE_NONE);
				}
			}
		};

		// Seeds the delay from the counter's layout text, read as seconds; parseInt throws
		// NumberFormatException if that text is not a whole number.
		mTime = Integer.parseInt(mTimePicker.getText().toString()) * 1000;

		motion_toggle.setOnClickListener(toggleClick);
		timer_toggle.setOnClickListener(toggleClick);
		touch_toggle.setOnClickListener(toggleClick);
		mArmButton.setOnClickListener(armClick);
		mSelectButton.setOnClickListener(chooseClick);
		mIncButton.setOnClickListener(incDecClick);
		mDecButton.setOnClickListener(incDecClick);

		// Starts with every control hidden and all toggles off until a mode is chosen.
		changeMode(MODE_NONE);
	}

	/**
	 * Sets mMode and makes the toggles and controls match it. Every branch but motion removes an
	 * accelerometer listener that was left registered.
	 */
	final void changeMode(int pMode) {
		mMode = pMode;

		if (mMode == MODE_TIMER) {
			timer_toggle.setChecked(true);
			motion_toggle.setChecked(false);
			touch_toggle.setChecked(false);
			mSelectButton.setVisibility(View.VISIBLE);
			mArmButton.setVisibility(View.VISIBLE);
			mTimePicker.setVisibility(View.VISIBLE);
			mIncButton.setVisibility(View.VISIBLE);
			mDecButton.setVisibility(View.VISIBLE);
			// Timer and motion show the arm image; touch shows the bomb image.
			mArmButton.setImageResource(R.drawable.arm);
			if (isAccelerometerRegistered) {
				mSensorManager.unregisterListener(sensorListener);
				isAccelerometerRegistered = false;
			}
		} else if (mMode == MODE_MOTION) {
			timer_toggle.setChecked(false);
			motion_toggle.setChecked(true);
			touch_toggle.setChecked(false);
			mSelectButton.setVisibility(View.VISIBLE);
			mArmButton.setVisibility(View.VISIBLE);
			mTimePicker.setVisibility(View.GONE);
			mIncButton.setVisibility(View.GONE);
			mDecButton.setVisibility(View.GONE);
			mArmButton.setImageResource(R.drawable.arm);
			// NaN makes the first reading's differences NaN, and any comparison with NaN is false,
			// so the first event after registering only records a baseline.
			mLastX = Float.NaN;
			mLastY = Float.NaN;
			// The result of registerListener is kept so that later code unregisters only after a
			// successful registration.
			if (hasAccelerometer)
				isAccelerometerRegistered = mSensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else if (mMode == MODE_TOUCH) {
			timer_toggle.setChecked(false);
			motion_toggle.setChecked(false);
			touch_toggle.setChecked(true);
			mSelectButton.setVisibility(View.VISIBLE);
			mArmButton.setVisibility(View.VISIBLE);
			mTimePicker.setVisibility(View.GONE);
			mIncButton.setVisibility(View.GONE);
			mDecButton.setVisibility(View.GONE);
			mArmButton.setImageResource(R.drawable.bomba);
			if (isAccelerometerRegistered) {
				mSensorManager.unregisterListener(sensorListener);
				isAccelerometerRegistered = false;
			}
		} else {
			// Covers MODE_NONE, MODE_DEFAULT and any other value.
			timer_toggle.setChecked(false);
			motion_toggle.setChecked(false);
			touch_toggle.setChecked(false);
			mSelectButton.setVisibility(View.GONE);
			mArmButton.setVisibility(View.GONE);
			mTimePicker.setVisibility(View.GONE);
			mIncButton.setVisibility(View.GONE);
			mDecButton.setVisibility(View.GONE);
			if (isAccelerometerRegistered) {
				mSensorManager.unregisterListener(sensorListener);
				isAccelerometerRegistered = false;
			}
		}
	}

	SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// If not armed, or if a sound has already played since the last arm press, the reading
			// only updates the baseline.
			if (mArmed && playOnce) {
				// Threshold is a rise of 3 m/s² over the last reading on the x or y axis only; z is
				// ignored, and gravity, steady in any position, does not trigger.
				if ((event.values[0] - mLastX > 3.0f) || (event.values[1] - mLastY > 3.0f)) {
					// For example, a last x of 0.2 and a new x of 3.5 differ by 3.3, so the sound
					// plays; a fall of the same size does not, because only increases count.
					playSound(mSelectedSound);
					playOnce = false;
				}
			}
			// The baseline advances on every reading, armed or not, so the jump is measured
			// between consecutive events rather than from the moment of arming.
			mLastX = event.values[0];
			mLastY = event.values[1];
			Log.d("Acc", "Values X:" + event.values[0] + " Y:" + event.values[1] + " Z:" + event.values[2]);
		}
	};

	/**
	 * Runs on whatever thread calls it: the UI thread for touch, the sensor callback for motion
	 * and the Timer thread for timer mode.
	 */
	public final void playSound(int id) {
		if (playRandom) {
			// play any fart
			mSoundPool.play((mRandom.nextInt(16) + 1), leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
		} else {
			// play selected fart (non-random)
			mSoundPool.play(id, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
		}
	}

	/**
	 * Stops listening to the accelerometer while the screen is away; onResume starts it again.
	 */
	@Override
	protected void onPause() {
		if (isAccelerometerRegistered) {
			mSensorManager.unregisterListener(sensorListener);
			isAccelerometerRegistered = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees all samples and streams the pool holds.
		mSoundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the accelerometer again when the screen comes back in motion mode.
		changeMode(mMode);
		// Shown on every resume from the second launch on while showDialog holds; only OK and
		// "Don't Ask Me Again" stop it.
		if (showDialog) {
			if (timesOpened > 1) {
				alertDialog = new AlertDialog.Builder(WhoFartedActivity.this).create();
				alertDialog.setTitle("Welcome");
				alertDialog.setMessage("Hello,\nwould you please consider giving us a minute and rating this app ?\nIn this update (1.1) we've added new and better sounds + fixes.\n\nThank You and Have fun with \"Who Farted?\"");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the app's store listing through the market: scheme; startActivity
						// throws ActivityNotFoundException if no installed app handles that URI.
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=co.evrazo.whofarted"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(intent);
						if (prefsLoaded) {
							prefsEditor = prefs.edit();
							prefsEditor.putBoolean("DIALOG", false);
							prefsEditor.commit();
						}
						showDialog = false;
						alertDialog.cancel();
					}
				});

				alertDialog.setButton2("Not Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Not Now writes true, so the prompt returns on the next resume and the
						// next launch.
						if (prefsLoaded) {
							prefsEditor = prefs.edit();
							prefsEditor.putBoolean("DIALOG", true);
							prefsEditor.commit();
						}
						alertDialog.cancel();
					}
				});

				// Saves the same setting as OK, but without opening the store.
				alertDialog.setButton3("Don't Ask Me Again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (prefsLoaded) {
							prefsEditor = prefs.edit();
							prefsEditor.putBoolean("DIALOG", false);
							prefsEditor.commit();
						}
						showDialog = false;
						alertDialog.cancel();
					}
				});
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.show();
			}
		}
	}
}
