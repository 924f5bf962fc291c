/*
 * Drives the single activity through Robolectric by launching it with a fake accelerometer already
 * registered, clicking its views and feeding sensor readings. Each test then checks the mode
 * fields, view visibility, which raw sounds the shadow SoundPool recorded, sensor listener
 * registration and the rating dialogs. The helpers share the shadow sensor manager and
 * accelerometer that are rebuilt before every test. Every click or sensor event is followed by
 * idling the main looper, so work the activity posts has run before anything is asserted. The
 * rating tests launch twice within one test, relying on the stored launch count carrying over
 * between launches.
 */
package co.evrazo.whofarted;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * What the one screen does, driven through its views as Robolectric launches the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WhoFartedActivityTest {

	/**
	 * These are the sixteen resources the random weapon must draw from. The random-attack test
	 * only counts plays of ids listed here, so the list has to match every sound the activity
	 * loads.
	 */
	private final int[] sounds = { R.raw.fart1, R.raw.fart2, R.raw.fart3, R.raw.fart4, R.raw.fart5, R.raw.fart6, R.raw.fart7, R.raw.fart8,
			R.raw.fartsqueak1, R.raw.fartsqueak2, R.raw.fartsqueak3, R.raw.fartwav1, R.raw.fartwav2, R.raw.fartwav3, R.raw.fartwav4, R.raw.fartburst };

	private Sensor accelerometer;
	private ShadowSensorManager sensors;

	/**
	 * This runs before each test's launch, so the activity's SensorManager already lists an
	 * accelerometer when motion mode asks for one.
	 */
	@Before
	public void giveThePhoneAnAccelerometer() {
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	private WhoFartedActivity launch() {
		// setup() takes the activity through create, start and resume, so anything done in
		// onResume has already happened.
		return Robolectric.buildActivity(WhoFartedActivity.class).setup().get();
	}

	private void click(WhoFartedActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper; without it, later assertions
		// would see state from before the click.
		shadowOf(getMainLooper()).idle();
	}

	private int plays(WhoFartedActivity activity, int sound) {
		// Reads the activity's package-visible mSoundPool through its shadow and counts how many
		// times the given resource id was played.
		return shadowOf(activity.mSoundPool).getResourcePlaybacks(sound).size();
	}

	private int visibility(WhoFartedActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void move(float x, float y) {
		// The z value stays at gravity, so only x and y vary between readings.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, 9.8f }).build());
		shadowOf(getMainLooper()).idle();
	}

	private void pickWeapon(WhoFartedActivity activity, int item) {
		click(activity, R.id.imageButtonChoose);
		// Item indices follow the chooser's label order: 0 is random, 1 plays fartburst and 3,
		// "Dog Fart", plays fart2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void launchCountsLoadsTheSoundsSeedsTheDelayAndShowsOnlyTheToggles() {
		WhoFartedActivity activity = launch();

		// The first launch raises the stored count from 0 to 1.
		assertEquals(1, activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("TIMES", 0));
		// Keys 0 to 15 map to the SoundPool ids 1 to 16 in load order, e.g. key 0 holds id 1.
		for (int i = 0; i < 16; i++)
			assertEquals(i + 1, (int) activity.mSoundPoolMap.get(i));
		// The timer delay starts at 5000 ms, which the counter shows as "5".
		assertEquals(5000, activity.mTime);
		assertEquals(WhoFartedActivity.MODE_NONE, activity.mMode);
		for (int id : new int[] { R.id.toggleButtonMotion, R.id.toggleButtonTimer, R.id.toggleButtonTouch })
			assertEquals(View.VISIBLE, visibility(activity, id));
		for (int id : new int[] { R.id.imageButtonArm, R.id.imageButtonChoose, R.id.counter, R.id.buttonplus, R.id.buttonminus })
			assertEquals(View.GONE, visibility(activity, id));
	}

	@Test
	public void togglesPickOneModeAtATimeAndOnlyMotionListens() {
		WhoFartedActivity activity = launch();
		ImageButton arm = activity.findViewById(R.id.imageButtonArm);

		// Touch mode shows the bomba drawable on the arm button and reveals the chooser while the
		// timer controls stay hidden.
		click(activity, R.id.toggleButtonTouch);
		assertEquals(WhoFartedActivity.MODE_TOUCH, activity.mMode);
		assertEquals(R.drawable.bomba, shadowOf(arm.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, visibility(activity, R.id.imageButtonChoose));
		assertEquals(View.GONE, visibility(activity, R.id.counter));

		// Checking timer unchecks touch, so only one toggle is on at a time; timer mode uses the
		// arm drawable and shows the counter with plus and minus.
		click(activity, R.id.toggleButtonTimer);
		assertEquals(WhoFartedActivity.MODE_TIMER, activity.mMode);
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButtonTouch)).isChecked());
		assertEquals(R.drawable.arm, shadowOf(arm.getDrawable()).getCreatedFromResId());
		for (int id : new int[] { R.id.counter, R.id.buttonplus, R.id.buttonminus })
			assertEquals(View.VISIBLE, visibility(activity, id));

		click(activity, R.id.toggleButtonMotion);
		assertEquals(WhoFartedActivity.MODE_MOTION, activity.mMode);
		assertEquals(View.GONE, visibility(activity, R.id.counter));
		// Only motion mode registers the sensor listener.
		assertTrue(sensors.hasListener(activity.sensorListener));

		// Leaving motion for another mode unregisters the listener.
		click(activity, R.id.toggleButtonTouch);
		assertFalse(sensors.hasListener(activity.sensorListener));

		// Clicking the toggle that is already on turns every mode off and hides the arm button.
		click(activity, R.id.toggleButtonTouch);
		assertEquals(WhoFartedActivity.MODE_NONE, activity.mMode);
		assertEquals(View.GONE, visibility(activity, R.id.imageButtonArm));
	}

	@Test
	public void chooserOffersSeventeenLabelsAndEachPicksItsSound() {
		WhoFartedActivity activity = launch();
		click(activity, R.id.toggleButtonTouch);

		// Picking an item dismisses the dialog before it is inspected below.
		pickWeapon(activity, 3);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose Weapon", shadowOf(chooser).getTitle().toString());
		// There are seventeen labels for sixteen sounds because item 0 is the random choice.
		assertEquals(17, shadowOf(chooser).getItems().length);
		assertEquals("Dog Fart", shadowOf(chooser).getItems()[3].toString());
		assertFalse(chooser.isShowing());
		click(activity, R.id.imageButtonArm);
		assertEquals(1, plays(activity, R.raw.fart2));

		pickWeapon(activity, 1);
		click(activity, R.id.imageButtonArm);
		assertEquals(1, plays(activity, R.raw.fartburst));
	}

	@Test
	public void touchArmPlaysTheChosenSoundAtOnce() {
		WhoFartedActivity activity = launch();
		click(activity, R.id.toggleButtonTouch);

		// With no weapon picked, arming plays fart6.
		click(activity, R.id.imageButtonArm);

		assertEquals(1, plays(activity, R.raw.fart6));
	}

	@Test
	public void timerStepsByFiveSecondsNeverBelowFiveAndPlaysOncePerPressAfterTheDelay() throws InterruptedException {
		WhoFartedActivity activity = launch();
		TextView counter = activity.findViewById(R.id.counter);
		click(activity, R.id.toggleButtonTimer);

		// Minus at 5 seconds leaves 5, and plus adds 5: 5 → 5 → 10 → 5.
		click(activity, R.id.buttonminus);
		assertEquals("5", counter.getText().toString());
		click(activity, R.id.buttonplus);
		assertEquals("10", counter.getText().toString());
		click(activity, R.id.buttonminus);
		assertEquals("5", counter.getText().toString());

		// The delayed plays are awaited in real wall-clock time, polling every 50 ms with a
		// 20-second cap, so the test lasts at least the five-second delay. Two presses must give
		// two plays, not one.
		long pressed = System.currentTimeMillis();
		click(activity, R.id.imageButtonArm);
		click(activity, R.id.imageButtonArm);
		while (plays(activity, R.raw.fart6) < 2 && System.currentTimeMillis() - pressed < 20000)
			Thread.sleep(50);

		assertTrue(System.currentTimeMillis() - pressed >= 5000);
		assertEquals(2, plays(activity, R.raw.fart6));
	}

	@Test
	public void motionPlaysOnceOnTheFirstBigMoveAfterEachArmingNotOnGravityAndNotWhilePaused() {
		ActivityController<WhoFartedActivity> controller = Robolectric.buildActivity(WhoFartedActivity.class).setup();
		WhoFartedActivity activity = controller.get();
		click(activity, R.id.toggleButtonMotion);

		click(activity, R.id.imageButtonArm);
		// Readings with x at 0 and then 2.9 play nothing. After the two readings with x at 6.5,
		// exactly one play is recorded, so one arming fires at most once.
		move(0f, 9.8f);
		move(2.9f, 9.8f);
		assertEquals(0, plays(activity, R.raw.fart6));
		move(6.5f, 9.8f);
		move(6.5f, 14f);
		assertEquals(1, plays(activity, R.raw.fart6));

		// Re-arming allows exactly one more play, bringing the total to 2.
		click(activity, R.id.imageButtonArm);
		move(6.5f, 18f);
		assertEquals(2, plays(activity, R.raw.fart6));

		// Pausing unregisters the listener and resuming registers it again.
		controller.pause();
		assertFalse(sensors.hasListener(activity.sensorListener));
		controller.resume();
		assertTrue(sensors.hasListener(activity.sensorListener));
	}

	@Test
	public void randomAttackPlaysOneOfTheSixteenLoadedSoundsEachPress() {
		WhoFartedActivity activity = launch();
		click(activity, R.id.toggleButtonTouch);
		pickWeapon(activity, 0);

		// The clicks are not idled between presses. If the pick were uniform, a given sound would
		// be missed in 300 presses with probability (15/16)^300, about 4e-9.
		for (int i = 0; i < 300; i++)
			activity.findViewById(R.id.imageButtonArm).performClick();

		int total = 0;
		for (int sound : sounds) {
			assertTrue(plays(activity, sound) > 0);
			total += plays(activity, sound);
		}
		// A total of exactly 300 shows that each press plays one sound.
		assertEquals(300, total);
	}

	@Test
	public void ratingPromptComesFromTheSecondLaunchAndNotNowKeepsItUntilDontAskMeAgain() {
		// The first launch has a count of 1 and shows no prompt.
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ActivityController<WhoFartedActivity> second = Robolectric.buildActivity(WhoFartedActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome", shadowOf(prompt).getTitle().toString());
		// The negative button leaves the prompt pending, so the next resume builds a new dialog.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		second.pause().resume();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(prompt, again);

		// After the neutral button, resuming shows no new dialog, so the latest dialog is still
		// the same one.
		again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();
		second.pause().resume();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingOkOpensTheStorePageAndStopsAsking() {
		launch();
		ActivityController<WhoFartedActivity> second = Robolectric.buildActivity(WhoFartedActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

		// The positive button starts an ACTION_VIEW intent for this package's store page and stops
		// later prompts.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		Intent store = shadowOf(second.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=co.evrazo.whofarted", store.getDataString());
		second.pause().resume();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}
}
