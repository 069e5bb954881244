/*
 * Tests what happens once an alarm goes off. goOff stores one alarm at 06:30 with the given
 * changes, turns it on with its list switch, and calls send to fire its PendingIntent. send then
 * builds the AlarmLaunchActivity that was started. setUp sets no fade, a 60 percent volume limit
 * and a music volume of 3, so tests can check the sound level while ringing and after it ends. The
 * tests cover dismissing, snoozing, auto-dismiss, a ringtone that cannot be played, the math and
 * touch dismiss screens, and re-setting alarms on time change and boot.
 */
package tw.nortadex.superalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {

	private AudioManager audio;
	private NotificationManager notifications;
	private MainActivity main;
	private Intent ring;
	private AlarmLaunchActivity ringing;

	@Before
	public void setUp() {
		Phone.defaultRingtone();
		Phone.context().getSharedPreferences("UserSetting", 0).edit()
				.putInt("fadeDuration", 0).putInt("maxVolume", 60).apply();
		((GlobalVariable) Phone.context()).onCreate();
		audio = (AudioManager) Phone.context().getSystemService(Context.AUDIO_SERVICE);
		// 3 is the baseline each test expects to be restored once the alarm stops.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		notifications = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		DBHelper.getDatabase(Phone.context()).close();
	}

	/** Stores an alarm, turns it on with its switch and lets AlarmManager send it. */
	private void goOff(int days, HashMap<String, Object> changes) throws Exception {
		HashMap<String, Object> item = Phone.alarm(6, 30, days, "Wake up", false);
		// The changes are written to row 1 before the main screen starts, so the row reads them
		// when the switch sets the alarm.
		item.putAll(changes);
		new HashMapDAO(Phone.context()).update(1, item);
		main = Phone.start();
		ListView list = main.findViewById(R.id.lstAlarm);
		// The switch sets the alarm under ID 0, which send(0) then fires.
		Phone.item(list, 0).findViewById(R.id.swhAlarm).performClick();
		send(0);
	}

	private MediaPlayer player() {
		// The ringing screen's player is private, so it is read by reflection.
		return ReflectionHelpers.getField(ringing, "mediaPlayer");
	}

	private void stop() {
		ringing.findViewById(R.id.btnStopAlarm).performClick();
	}

	@Test
	public void alarmBroadcastClosesTheAppAndRings() throws Exception {
		goOff(128, new HashMap<String, Object>());

		assertTrue(main.isFinishing());
		assertEquals(AlarmLaunchActivity.class.getName(), ring.getComponent().getClassName());
		assertEquals(0, ring.getIntExtra("ID", -1));
		assertEquals("Wake up", Phone.text(ringing.getWindow().getDecorView(), R.id.txtMsg));
		// Without a SnoozeTime change the snooze button stays hidden. With 300 it shows.
		assertEquals(View.INVISIBLE, ringing.findViewById(R.id.btnSnooze).getVisibility());
		// Notification 1 cannot be cleared by the user, and tapping it reopens the ringing screen
		// for ID 0.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AlarmLaunchActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(0, tap.getIntExtra("ID", -1));
		Vibrator vibrator = ringing.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] { 200, 300 }, shadowOf(vibrator).getPattern());
		assertTrue(player().isPlaying());
		assertTrue(player().isLooping());
		// With maxVolume 60 and 15 as the stream's top level, 15 * 60 / 100 = 9 in integer
		// division.
		assertEquals(15 * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		ringing.onBackPressed();
		// Back does not end a real alarm, unlike the preview.
		assertFalse(ringing.isFinishing());
	}

	@Test
	public void fadeStartsSilentAndRisesToFull() throws Exception {
		// With a 3000 ms fade, the test polls in real time for up to 8 seconds until the left
		// volume reaches exactly 1.
		Phone.context().getSharedPreferences("UserSetting", 0).edit().putInt("fadeDuration", 3000).apply();
		((GlobalVariable) Phone.context()).onCreate();
		goOff(128, new HashMap<String, Object>());

		assertTrue(shadowOf(player()).getLeftVolume() < 0.5f);
		long end = System.currentTimeMillis() + 8000;
		while (shadowOf(player()).getLeftVolume() < 1f && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
	}

	@Test
	public void dismissStopsEverythingAndTurnsAOneTimeAlarmOff() throws Exception {
		goOff(128, new HashMap<String, Object>());
		MediaPlayer player = player();

		stop();

		assertTrue(ringing.isFinishing());
		// The player is released, not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(shadowOf(ringing.getSystemService(Vibrator.class)).isVibrating());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(false, Phone.row(1).get("Enabled"));
		assertTrue(Phone.alarms().isEmpty());
	}

	@Test
	public void dismissSetsARepeatingAlarmForItsNextDay() throws Exception {
		// Bits 1 to 5 are Monday to Friday, 62 in all. The alarm stays enabled and is set again
		// under ID 0 for the next weekday at 06:30.
		goOff(2 + 4 + 8 + 16 + 32, new HashMap<String, Object>());

		stop();

		assertEquals(true, Phone.row(1).get("Enabled"));
		assertEquals(Arrays.asList(0), Phone.alarmIds());
		assertEquals(Phone.next(6, 30, 62), Phone.alarms().get(0).getTriggerAtMs());
	}

	@Test
	public void snoozeSetsTheAlarmAgainUnderIdPlusHundred() throws Exception {
		HashMap<String, Object> changes = new HashMap<>();
		// The snooze length is in seconds: 300 gives an alarm 300000 ms after the press, under ID
		// 100.
		changes.put("SnoozeTime", 300);
		goOff(128, changes);
		assertEquals(View.VISIBLE, ringing.findViewById(R.id.btnSnooze).getVisibility());
		long before = System.currentTimeMillis();

		ringing.findViewById(R.id.btnSnooze).performClick();

		assertTrue(ringing.isFinishing());
		assertTrue(Phone.alarmIds().contains(100));
		long at = Phone.at(100);
		assertTrue(at >= before + 300000 && at <= System.currentTimeMillis() + 300000);
	}

	@Test
	public void autoDismissEndsTheAlarmAfterItsSeconds() throws Exception {
		HashMap<String, Object> changes = new HashMap<>();
		changes.put("AutoDismissDuration", 10);
		// Silent: it only vibrates.
		changes.put("AudioType", 0);
		changes.put("Audio", Uri.EMPTY);
		goOff(128, changes);

		// After 9 of the 10 seconds the alarm is still up. The last second ends it, turns off
		// vibration, and disables the one-time row.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(ringing.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ringing.isFinishing());
		assertFalse(shadowOf(ringing.getSystemService(Vibrator.class)).isVibrating());
		assertEquals(false, Phone.row(1).get("Enabled"));
	}

	/** The alarm with this ID goes off now. */
	private void send(int id) throws Exception {
		// AlarmManager lets go of an alarm as it sends it.
		PendingIntent operation = Phone.alarms().get(Phone.alarmIds().indexOf(id)).operation;
		((AlarmManager) Phone.context().getSystemService(Context.ALARM_SERVICE)).cancel(operation);
		operation.send();
		Phone.idle();
		// The ringing screen is started from the application context, so it is read from the
		// application's shadow.
		ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ringing = Robolectric.buildActivity(AlarmLaunchActivity.class, ring).setup().get();
	}

	@Test
	public void anAlarmThatCannotPlayStopsAndTurnsOnlyItselfOff() throws Exception {
		HashMap<String, Object> changes = new HashMap<>();
		changes.put("SnoozeTime", 300);
		goOff(62, changes);
		ringing.findViewById(R.id.btnSnooze).performClick();
		// The phone can no longer play its ringtones.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Phone.context(),
				Settings.System.DEFAULT_RINGTONE_URI), new IOException());
		Vibrator vibrator = Phone.context().getSystemService(Vibrator.class);

		send(100);
		assertTrue(ringing.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(true, Phone.row(1).get("Enabled"));

		send(0);
		assertTrue(ringing.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(false, Phone.row(1).get("Enabled"));
	}

	@Test
	public void mathDismissNeedsTheRightAnswer() throws Exception {
		HashMap<String, Object> changes = new HashMap<>();
		// Math dismiss at difficulty 3 with the difficulty change allowed, so Easy can lower it.
		changes.put("DismissType", 1);
		changes.put("Difficulty", 3);
		changes.put("DifficultyReduce", true);
		goOff(128, changes);
		stop();
		Intent open = shadowOf(ringing).getNextStartedActivityForResult().intent;
		AlarmMathActivity math = Robolectric.buildActivity(AlarmMathActivity.class, open).setup().get();
		View keys = math.getWindow().getDecorView();
		int toasts = ShadowToast.shownToastCount();

		// An empty answer is wrong, as is the true answer plus one. Each adds a toast.
		math.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
		type(keys, answer(math) + 1);
		math.findViewById(R.id.btnSubmit).performClick();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// Eleven digits, 12345678901, is more than an int holds. Submitting it shows another toast
		// and leaves the answer field empty.
		type(keys, 1234567890);
		type(keys, 1);
		math.findViewById(R.id.btnSubmit).performClick();
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
		assertEquals("Enter the answer", Phone.text(keys, R.id.txtAnswer));
		type(keys, 12);
		math.findViewById(R.id.btnDel).performClick();
		assertEquals("1", Phone.text(keys, R.id.txtAnswer));
		math.findViewById(R.id.btnClear).performClick();
		assertEquals("Enter the answer", Phone.text(keys, R.id.txtAnswer));
		// Next shows a toast that ends with the skipped problem's answer, then deals a new
		// problem.
		int shown = answer(math);
		math.findViewById(R.id.btnNext).performClick();
		assertTrue(Phone.text(ShadowToast.getLatestToast().getView(), R.id.txtQuestion).endsWith(" = " + shown));
		assertEquals("Difficulty: Hard", Phone.text(keys, R.id.txtDifficulty));
		math.findViewById(R.id.btnEasy).performClick();
		assertEquals("Difficulty: Normal", Phone.text(keys, R.id.txtDifficulty));
		assertFalse(math.isFinishing());

		// Only the current problem's answer finishes the screen with RESULT_OK. Handing that
		// result to the ringing screen ends the alarm and disables the one-time row.
		type(keys, answer(math));
		math.findViewById(R.id.btnSubmit).performClick();

		assertTrue(math.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(math).getResultCode());
		shadowOf(ringing).receiveResult(open, Activity.RESULT_OK, null);
		assertTrue(ringing.isFinishing());
		assertEquals(false, Phone.row(1).get("Enabled"));
	}

	private static int answer(AlarmMathActivity math) {
		// The current problem is private and read by reflection.
		return ((MathProblem) ReflectionHelpers.getField(math, "mathProblem")).getAnswer();
	}

	private static void type(View keys, int number) {
		for (char digit : String.valueOf(number).toCharArray()) {
			// Each digit key carries its digit as its tag.
			keys.findViewWithTag(String.valueOf(digit)).performClick();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void touchDismissNeedsTheBlueTarget() throws Exception {
		HashMap<String, Object> changes = new HashMap<>();
		changes.put("DismissType", 2);
		goOff(128, changes);
		stop();
		Intent open = shadowOf(ringing).getNextStartedActivityForResult().intent;
		assertEquals(AlarmTouchActivity.class.getName(), open.getComponent().getClassName());
		// visible() lays the picture out, so its width and height are real.
		AlarmTouchActivity touch = Robolectric.buildActivity(AlarmTouchActivity.class, open).setup().visible().get();
		View picture = touch.findViewById(R.id.imgPic);

		press(picture, 5, 5);
		assertFalse(touch.isFinishing());
		press(picture, picture.getWidth() / 2, picture.getHeight() / 2);

		assertTrue(touch.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(touch).getResultCode());
		shadowOf(ringing).receiveResult(open, Activity.RESULT_OK, null);
		assertTrue(ringing.isFinishing());
	}

	private static void press(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN is all that is sent.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void bootSetsEveryEnabledAlarmAgainWithAToast() {
		Phone.alarm(6, 0, 127, "A", true);
		Phone.alarm(7, 0, 128, "B", false);
		Phone.alarm(8, 0, 2, "C", true);

		// A time change sets only the enabled alarms again, under IDs 0 and 2, and shows no toast.
		Phone.context().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Phone.idle();
		assertEquals(Arrays.asList(0, 2), Phone.alarmIds());
		assertEquals(0, ShadowToast.shownToastCount());

		// Boot sets them again and shows one toast for each enabled alarm, two in all.
		Phone.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(Phone.next(6, 0, 127), Phone.at(0));
		assertEquals(Phone.next(8, 0, 2), Phone.at(2));
	}
}
