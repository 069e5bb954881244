/*
 * Tests the alarm editor on one stored alarm, "Old" at 06:00, one-time (128) and disabled, opened
 * by tapping row 0 of the main list. setUp registers three ringtones with the media player and
 * installs MediaProvider before the main screen starts. Each test works the editor's time and day
 * controls, the dialogs behind the settings rows and the ringtone selector, then reads the map
 * that OK hands back or the database row. The settings rows follow in the order message, audio
 * type, ringtone, vibration, dismiss type, then math rows when shown, auto dismiss and snooze.
 */
package tw.nortadex.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingActivityTest {

	/**
	 * Matches the internal row with _id 1 in MediaProvider.
	 */
	private static final Uri BELL = Uri.parse("content://media/internal/audio/media/1");
	/**
	 * Matches the internal row with _id 2 in MediaProvider.
	 */
	private static final Uri CHIME = Uri.parse("content://media/internal/audio/media/2");

	private MainActivity main;
	private Intent edit;
	private AlarmSettingActivity editor;
	private ListView settings;

	@Before
	public void setUp() {
		// Registers the default ringtone's duration so the selector can show it as row 0.
		Phone.defaultRingtone();
		Phone.ringtone(BELL, 30000);
		Phone.ringtone(CHIME, 125000);
		// The provider must be in place before the selector queries the media store.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Phone.alarm(6, 0, 128, "Old", false);
		main = Phone.start();
		open();
	}

	private void open() {
		ListView list = main.findViewById(R.id.lstAlarm);
		// The click starts the editor for a result, and the captured intent builds it, so the
		// editor gets the same extras the main screen sent.
		list.performItemClick(Phone.item(list, 0), 0, 0);
		edit = shadowOf(main).getNextStartedActivityForResult().intent;
		editor = Robolectric.buildActivity(AlarmSettingActivity.class, edit).setup().get();
		settings = editor.findViewById(R.id.lstSetting);
	}

	/** The main screen takes the editor's result, and the row is opened again. */
	private void reopen() {
		// MainActivity stores the result in its list and database, so the next open starts from
		// the edited map.
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		open();
	}

	@After
	public void tearDown() {
		DBHelper.getDatabase(Phone.context()).close();
	}

	private AlertDialog tap(int row) {
		// A null view is enough for the click listener. Idling lets any posted work show the
		// dialog before the latest one is fetched.
		settings.performItemClick(null, row, row);
		Phone.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(int row, int item) {
		shadowOf(tap(row)).clickOnItem(item);
		Phone.idle();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Phone.idle();
	}

	/**
	 * Sets the dialog's picker to an index and confirms it. The index is not the stored value:
	 * index 4 is saved as 10 seconds.
	 */
	private void pickDuration(int row, int index) {
		AlertDialog dialog = tap(row);
		((NumberPicker) shadowOf(dialog).getView().findViewById(R.id.numPicker)).setValue(index);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** The choice a person makes by turning the picker's wheel. */
	private void turn(NumberPicker picker, int value) {
		// NumberPicker.setValue does not notify its listener. setValueInternal with notify true
		// does, as a scroll would.
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	private String content(int row) {
		return Phone.text(Phone.item(settings, row), R.id.txtContent);
	}

	private HashMap<String, Object> ok() {
		editor.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		// The row was opened from position 0, so that position must come back.
		assertEquals(0, result.getIntExtra("ItemPosition", -1));
		return (HashMap<String, Object>) result.getSerializableExtra("ItemInfo");
	}

	@Test
	public void everyControlChangesItsSettingAndOkHandsThemBack() {
		// Built visible by setup(): the settings list and the OK button lie inside the window.
		Phone.idle();
		// Idling first lets layout finish, so the heights and window location are real.
		assertTrue(settings.getHeight() > 0);
		View okButton = editor.findViewById(R.id.btnOk);
		int[] at = new int[2];
		okButton.getLocationInWindow(at);
		assertTrue(okButton.getHeight() > 0);
		assertTrue(at[1] + okButton.getHeight() <= editor.getWindow().getDecorView().getHeight());
		((TimePicker) editor.findViewById(R.id.timePicker)).setHour(8);
		((TimePicker) editor.findViewById(R.id.timePicker)).setMinute(15);
		NumberPicker repeat = editor.findViewById(R.id.repeatPicker);
		// Preset 3 turns Saturday on. The saved mask of 64+8, bit 6 for Saturday and bit 3 for
		// Wednesday, shows the Sunday click then turned Sunday off, so the preset had Sunday on as
		// well.
		turn(repeat, 3);
		assertTrue(editor.findViewById(R.id.btnSat).isSelected());
		editor.findViewById(R.id.btnSun).performClick();
		editor.findViewById(R.id.btnWed).performClick();
		assertEquals(4, repeat.getValue());

		AlertDialog message = tap(0);
		((EditText) shadowOf(message).getView()).setText("Get up");
		press(message, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Get up", content(0));
		// Tapping the vibration row toggles it, which is why the saved Vibration is false. The row
		// count stays at 7.
		tap(3);
		assertEquals(7, settings.getCount());
		// Choosing Math adds three rows: difficulty, difficulty change and math types.
		choose(4, 1);
		assertEquals(10, settings.getCount());
		assertEquals("Math", content(4));
		choose(5, 3);
		assertEquals("Hard", content(5));
		// Toggles the difficulty change row, saved as DifficultyReduce true.
		tap(6);
		AlertDialog types = tap(7);
		// The row text follows each check while the dialog is open. Cancel restores "All types",
		// and OK keeps the new choice, saved as MathType 2.
		shadowOf(types).clickOnItem(1);
		assertEquals("Arithmetic, Trigonometric", content(7));
		press(types, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("All types", content(7));
		types = tap(7);
		shadowOf(types).clickOnItem(0);
		press(types, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Arithmetic, Integral", content(7));
		// Picker index 4 gives 10 seconds, saved as AutoDismissDuration 10. Index 7 gives 1
		// minute, saved as SnoozeTime 60.
		pickDuration(8, 4);
		assertEquals("10 seconds", content(8));
		pickDuration(9, 7);
		assertEquals("1 minute", content(9));
		// Silent hides the ringtone row, dropping 10 rows to 9, and saves AudioType 0 with
		// Uri.EMPTY.
		choose(1, 0);
		assertEquals(9, settings.getCount());
		assertEquals("Silent", content(1));

		HashMap<String, Object> item = ok();
		Calendar time = (Calendar) item.get("Time");
		assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, time.get(Calendar.MINUTE));
		assertEquals(64 + 8, item.get("AvailableDay"));
		assertEquals("Get up", item.get("Msg"));
		assertEquals(0, item.get("AudioType"));
		assertEquals(Uri.EMPTY, item.get("Audio"));
		assertEquals(false, item.get("Vibration"));
		assertEquals(1, item.get("DismissType"));
		assertEquals(3, item.get("Difficulty"));
		assertEquals(true, item.get("DifficultyReduce"));
		assertEquals(2, item.get("MathType"));
		assertEquals(10, item.get("AutoDismissDuration"));
		assertEquals(60, item.get("SnoozeTime"));
	}

	@Test
	public void dayButtonsAndPresetsKeepTheDaysInStep() {
		NumberPicker repeat = editor.findViewById(R.id.repeatPicker);
		// Preset 2 turns Monday on and Sunday off, preset 1 turns Sunday on, and preset 0 clears
		// Monday. Toggling Tuesday on and off leaves no day chosen, and that saves as the one-time
		// value 128.
		turn(repeat, 2);
		assertTrue(editor.findViewById(R.id.btnMon).isSelected());
		assertFalse(editor.findViewById(R.id.btnSun).isSelected());
		turn(repeat, 1);
		assertTrue(editor.findViewById(R.id.btnSun).isSelected());
		turn(repeat, 0);
		assertFalse(editor.findViewById(R.id.btnMon).isSelected());
		editor.findViewById(R.id.btnTue).performClick();
		editor.findViewById(R.id.btnTue).performClick();
		assertEquals(0, repeat.getValue());
		assertEquals(128, ok().get("AvailableDay"));
	}

	@Test
	public void otherDismissTypesHideTheMathRows() {
		// Math at difficulty 0 shows 9 rows, without the difficulty change row. Touch removes all
		// the math rows, leaving 7, and saves DismissType 2.
		choose(4, 1);
		choose(5, 0);
		assertEquals(9, settings.getCount());
		choose(4, 2);
		assertEquals(7, settings.getCount());
		assertEquals("Touch", content(4));
		assertEquals(2, ok().get("DismissType"));

		// At difficulty 0 Math shows the math types but not the difficulty change, here and on
		// reopening; a higher difficulty shows both.
		reopen();
		choose(4, 1);
		assertEquals(9, settings.getCount());
		assertEquals("All types", content(6));
		ok();
		reopen();
		assertEquals(9, settings.getCount());
		choose(5, 1);
		assertEquals(10, settings.getCount());
	}

	@Test
	public void cancelHandsNothingBack() {
		// The vibration toggle is dropped: the stored row keeps true and no result intent is set.
		tap(3);
		editor.findViewById(R.id.btnCancel).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertNull(shadowOf(editor).getResultIntent());
		assertEquals(true, Phone.row(1).get("Vibration"));
	}

	@Test
	public void previewRingsAndBackLeavesTheDatabase() {
		// The preview must not touch the database or leave a scheduled alarm behind.
		HashMap<String, Object> before = Phone.row(1);
		editor.findViewById(R.id.btnPreview).performClick();
		Intent intent = shadowOf(editor).getNextStartedActivity();
		// The Preview extra marks this launch as a preview, not a real alarm.
		assertTrue(intent.getBooleanExtra("Preview", false));
		AlarmLaunchActivity ringing = Robolectric.buildActivity(AlarmLaunchActivity.class, intent).setup().get();
		assertEquals("Old", Phone.text(ringing.getWindow().getDecorView(), R.id.txtMsg));
		ShadowVibrator vibrator = shadowOf(ringing.getSystemService(android.os.Vibrator.class));
		assertTrue(vibrator.isVibrating());

		ringing.onBackPressed();

		// Back finishes a preview, unlike a real alarm in RingingTest.
		assertTrue(ringing.isFinishing());
		assertFalse(vibrator.isVibrating());
		assertEquals(before.toString(), Phone.row(1).toString());
		assertTrue(Phone.alarms().isEmpty());
	}

	/**
	 * Kept so the selector's result can be delivered against the same request.
	 */
	private Intent pick;

	private RingtoneSelectorActivity openSelector() {
		// Row 2 is the ringtone row, which opens the selector for a result.
		settings.performItemClick(null, 2, 2);
		pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RingtoneSelectorActivity.class, pick).setup().get();
	}

	@Test
	public void ringtoneSelectorListsPlaysAndHandsBackTheTappedOne() {
		RingtoneSelectorActivity selector = openSelector();
		ListView list = selector.findViewById(R.id.lstRingtoneSelector);
		// Row 0 is the default ringtone, then Bell and Chime. Durations come from the registered
		// media info: 125000 ms is 02:05 and 30000 ms is 00:30.
		assertEquals(3, list.getCount());
		assertEquals("Chime", Phone.text(Phone.item(list, 2), R.id.txtTitle));
		assertEquals("02:05", Phone.text(Phone.item(list, 2), R.id.txtDuration));
		assertEquals("00:30", Phone.text(Phone.item(list, 0), R.id.txtDuration));

		list.performItemClick(null, 2, 2);

		// The selector's player is private, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(selector, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(((android.widget.Checkable) Phone.item(list, 2).findViewById(R.id.radSelect)).isChecked());
		assertFalse(((android.widget.Checkable) Phone.item(list, 0).findViewById(R.id.radSelect)).isChecked());
		selector.findViewById(R.id.btnOk).performClick();
		shadowOf(editor).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		assertEquals("Chime", content(2));
		assertEquals(CHIME, ok().get("Audio"));
	}

	@Test
	public void selectorOkWithNoneTappedOrCancelKeepsTheOldRingtone() {
		RingtoneSelectorActivity selector = openSelector();
		selector.findViewById(R.id.btnOk).performClick();
		// OK with nothing tapped returns RESULT_CANCELED, the same as Cancel.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
		selector = openSelector();
		selector.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// With both attempts cancelled, the stored default ringtone URI stays.
		assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI, ok().get("Audio"));
	}

	@Test
	public void aRingtoneThePlayerCannotOpenCanStillBeListedAndChosen() {
		// Makes the media player throw for Bell, which is row 1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Phone.context(), BELL), new IOException());
		RingtoneSelectorActivity selector = openSelector();
		ListView list = selector.findViewById(R.id.lstRingtoneSelector);
		assertEquals(3, list.getCount());
		// The duration falls back to 00:00 when the file cannot be opened.
		assertEquals("00:00", Phone.text(Phone.item(list, 1), R.id.txtDuration));
		list.performItemClick(null, 1, 1);
		selector.findViewById(R.id.btnOk).performClick();
		shadowOf(editor).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		// The row text is empty for this ringtone, yet its URI is still saved.
		assertEquals("", content(2));
		assertEquals(BELL, ok().get("Audio"));
	}

	@Test
	public void musicTypeListsThePhonesMusicFiles() {
		// External storage must read as mounted for the music list to be queried.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Audio type 2 makes the selector list the external music files instead of ringtones.
		choose(1, 2);
		RingtoneSelectorActivity selector = openSelector();
		ArrayList<HashMap<String, Object>> music =
				(ArrayList<HashMap<String, Object>>) selector.getIntent().getSerializableExtra("RingtoneList");
		assertEquals(1, music.size());
		assertEquals("Song", music.get(0).get("Title"));
		// 3725000 ms is 1 hour, 2 minutes and 5 seconds.
		assertEquals("01:02:05", music.get(0).get("Duration"));
		assertEquals(Uri.parse("/sdcard/Music/song.mp3"), music.get(0).get("Uri"));
	}
}
