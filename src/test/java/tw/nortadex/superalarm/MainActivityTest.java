/*
 * Tests the main screen: how the launcher starts it, how the theme and global settings load from
 * the "UserSetting" preferences, and how list rows show stored alarms. Further tests add a row,
 * toggle a row's switch, save an edit, delete a row with renumbering, and change the settings
 * screen. Alarms are written to the database through Phone before the activity starts, and
 * scheduled alarms are read from Robolectric's AlarmManager shadow.
 */
package tw.nortadex.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// Registers the default ringtone's duration with the media player.
		Phone.defaultRingtone();
	}

	@After
	public void tearDown() {
		DBHelper.getDatabase(Phone.context()).close();
	}


	@Test
	public void startShowsEveryAlarmWithTheStoredSettings() {
		SharedPreferences settings = Phone.context().getSharedPreferences("UserSetting", 0);
		// The preferences are written first, then GlobalVariable.onCreate runs again so its static
		// fields reload them before the activity starts.
		settings.edit().putInt("theme", R.style.ThemeNight).putInt("fadeDuration", 4000)
				.putInt("maxVolume", 60).apply();
		((GlobalVariable) Phone.context()).onCreate();
		Phone.alarm(7, 5, 128, "Wake", true);
		Phone.alarm(22, 30, 127, "", false);
		// Bits 1 and 5 are Monday and Friday, shown as "Mon. Fri. ".
		Phone.alarm(9, 0, 2 + 32, "Gym", false);

		// Confirms the manifest's launcher entry is MainActivity.
		Intent launch = Phone.context().getPackageManager()
				.getLaunchIntentForPackage(Phone.context().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(4000, GlobalVariable.fadeDuration);
		assertEquals(60, GlobalVariable.maxVolume);
		TypedValue primary = new TypedValue();
		main.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
		// The stored night theme must be the one the activity was built with.
		assertEquals(0xFF263238, primary.data);
		ListView list = main.findViewById(R.id.lstAlarm);
		assertEquals(3, list.getCount());
		View row = Phone.item(list, 0);
		assertEquals("07:05", Phone.text(row, R.id.txtTime));
		// 128 shows as "One-time". 127 has all seven day bits set and shows as "Every day".
		assertEquals("One-time", Phone.text(row, R.id.txtValidDay));
		assertEquals("Wake", Phone.text(row, R.id.txtMsg));
		assertTrue(((Switch) row.findViewById(R.id.swhAlarm)).isChecked());
		assertEquals("Every day", Phone.text(Phone.item(list, 1), R.id.txtValidDay));
		assertEquals("Mon. Fri. ", Phone.text(Phone.item(list, 2), R.id.txtValidDay));
		assertFalse(((Switch) Phone.item(list, 2).findViewById(R.id.swhAlarm)).isChecked());
	}

	@Test
	public void storedThemeOutsideTheListFallsBackToCat() {
		// ThemeLight is not an accepted stored theme, so loading falls back to ThemeCat.
		Phone.context().getSharedPreferences("UserSetting", 0).edit().putInt("theme", R.style.ThemeLight).apply();
		((GlobalVariable) Phone.context()).onCreate();
		assertEquals(R.style.ThemeCat, GlobalVariable.theme);
	}

	@Test
	public void addShowsADisabledOneTimeAlarmForNow() {
		MainActivity main = Phone.start();
		long before = System.currentTimeMillis();

		shadowOf(main).clickMenuItem(R.id.action_add);

		ListView list = main.findViewById(R.id.lstAlarm);
		assertEquals(1, list.getCount());
		HashMap<String, Object> item = Phone.row(1);
		long time = ((Calendar) item.get("Time")).getTimeInMillis();
		// A new alarm takes the current time, so it lies between the two clock readings.
		assertTrue(time >= before && time <= System.currentTimeMillis());
		assertEquals(128, item.get("AvailableDay"));
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI, item.get("Audio"));
		assertEquals(true, item.get("Vibration"));
		assertEquals(false, item.get("Enabled"));
		assertEquals("One-time", Phone.text(Phone.item(list, 0), R.id.txtValidDay));
		assertFalse(((Switch) Phone.item(list, 0).findViewById(R.id.swhAlarm)).isChecked());
	}

	@Test
	public void switchSetsAndCancelsTheAlarm() {
		// Two and a half hours ahead, so the toast's minutes don't sit on a boundary.
		Calendar at = Calendar.getInstance();
		// 150 minutes ahead keeps the alarm on the same weekday rule as next(), which uses 128.
		at.add(Calendar.MINUTE, 150);
		Phone.alarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 128, "", false);
		ListView list = Phone.start().findViewById(R.id.lstAlarm);

		Phone.item(list, 0).findViewById(R.id.swhAlarm).performClick();

		assertEquals(true, Phone.row(1).get("Enabled"));
		// The alarm is set under the row's position, 0.
		assertEquals(Arrays.asList(0), Phone.alarmIds());
		assertEquals(Phone.next(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 128),
				Phone.alarms().get(0).getTriggerAtMs());
		String toast = ShadowToast.getTextOfLatestToast();
		// Either 150 or 149 minutes is accepted, since seconds pass between setting the alarm and
		// the toast.
		assertTrue(toast, toast.matches("Alarm set in (2 hours 30|2 hours 29) minutes from now"));

		Phone.item(list, 0).findViewById(R.id.swhAlarm).performClick();

		assertEquals(false, Phone.row(1).get("Enabled"));
		assertTrue(Phone.alarms().isEmpty());
	}

	@Test
	public void editReturnedWithOkIsSavedAndSet() {
		// Enabled, so the edit returned by the editor must set the alarm again.
		Phone.alarm(6, 0, 128, "Old", true);
		MainActivity main = Phone.start();
		ListView list = main.findViewById(R.id.lstAlarm);

		list.performItemClick(Phone.item(list, 0), 0, 0);

		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AlarmSettingActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(0, edit.getIntExtra("ItemPosition", -1));
		AlarmSettingActivity editor = Robolectric.buildActivity(AlarmSettingActivity.class, edit).setup().get();
		// Tapping Monday on a one-time alarm gives mask 2 (bit 1 only).
		editor.findViewById(R.id.btnMon).performClick();
		editor.findViewById(R.id.btnOk).performClick();
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		assertEquals(2, Phone.row(1).get("AvailableDay"));
		assertEquals("Mon. ", Phone.text(Phone.item(list, 0), R.id.txtValidDay));
		// The alarm now fires at the next Monday 06:00.
		assertEquals(Phone.next(6, 0, 2), Phone.alarms().get(0).getTriggerAtMs());
	}

	@Test
	public void deleteRenumbersTheRestAndMovesTheirAlarms() {
		// Each alarm is set under IDs 0, 1 and 2 before the screen starts, so deletion has real
		// alarms to cancel and move.
		AlarmFuctions.setAlarm(Phone.context(), Phone.alarm(6, 0, 127, "A", true), 0, true);
		AlarmFuctions.setAlarm(Phone.context(), Phone.alarm(7, 0, 127, "B", true), 1, true);
		AlarmFuctions.setAlarm(Phone.context(), Phone.alarm(8, 0, 127, "C", true), 2, true);
		ListView list = Phone.start().findViewById(R.id.lstAlarm);

		// Checking a row in the modal multi-select mode starts the action mode. The mode is
		// private in ListView and is read by reflection to reach its delete item.
		list.setItemChecked(1, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);

		assertEquals(2, list.getCount());
		assertEquals("A", Phone.row(1).get("Msg"));
		assertEquals("C", Phone.row(2).get("Msg"));
		// Row 3 no longer exists, so the DAO returns an empty map.
		assertTrue(Phone.row(3).isEmpty());
		assertEquals(2, Phone.alarms().size());
		// C's alarm moved from ID 2 to ID 1, and nothing remains under ID 2.
		assertTrue(Phone.alarmIds().containsAll(Arrays.asList(0, 1)));
		assertEquals(Phone.next(8, 0, 127), Phone.at(1));
	}

	@Test
	public void settingsSaveThemeFadeAndVolume() {
		MainActivity main = Phone.start();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent open = shadowOf(main).getNextStartedActivity();
		MainSettingActivity settings = Robolectric.buildActivity(MainSettingActivity.class, open).setup().get();
		ListView list = settings.findViewById(R.id.lstSetting);
		SharedPreferences stored = Phone.context().getSharedPreferences("UserSetting", 0);

		list.performItemClick(null, 0, 0);
		// Item 2 is the night theme. It is saved, applied to the static theme, and MainActivity
		// restarts with CLEAR_TOP so it is rebuilt with the new theme.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(R.style.ThemeNight, stored.getInt("theme", 0));
		assertEquals(R.style.ThemeNight, GlobalVariable.theme);
		Intent reopen = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Picker value 5 is stored as 5000 ms for fadeDuration. Volume 80 is stored as given.
		pick(list, 1, 5);
		assertEquals(5000, stored.getInt("fadeDuration", 0));
		assertEquals("5 seconds", Phone.text(Phone.item(list, 1), R.id.txtContent));

		pick(list, 2, 80);
		assertEquals(80, stored.getInt("maxVolume", 0));
		assertEquals("80", Phone.text(Phone.item(list, 2), R.id.txtContent));
	}

	private static void pick(ListView list, int position, int value) {
		list.performItemClick(null, position, position);
		// Taken as the latest dialog and cast, because these pickers are shown in an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((NumberPicker) shadowOf(dialog).getView().findViewById(R.id.numPicker)).setValue(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}
}
