package tw.nortadex.superalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * What the tests set up on the phone, and the alarms they store through the app's own DAO.
 */
class Phone {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A ringtone on the phone, as Robolectric's media player knows it. */
	static void ringtone(Uri uri, int milliseconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), uri),
				new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	static void defaultRingtone() {
		ringtone(Settings.System.DEFAULT_RINGTONE_URI, 30000);
	}

	/** Stores a new alarm at the given time of day and returns it as the database holds it. */
	static HashMap<String, Object> alarm(int hour, int minute, int days, String msg, boolean enabled) {
		HashMapDAO dao = new HashMapDAO(context());
		dao.createNewData();
		int id = dao.getCount();
		HashMap<String, Object> item = dao.get(id);
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		item.put("Time", time);
		item.put("AvailableDay", days);
		item.put("Msg", msg);
		item.put("Enabled", enabled);
		dao.update(id, item);
		return dao.get(id);
	}

	static HashMap<String, Object> row(int id) {
		return new HashMapDAO(context()).get(id);
	}

	/** Starts the app as the launcher does. */
	static MainActivity start() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static View item(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The alarm IDs that AlarmManager holds, in its order. */
	static List<Integer> alarmIds() {
		List<Integer> ids = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1));
		}
		return ids;
	}

	/** When AlarmManager is to send the alarm with this ID. */
	static long at(int id) {
		return alarms().get(alarmIds().indexOf(id)).getTriggerAtMs();
	}

	/**
	 * The next time after now that falls on the given time of day and on an allowed day (bit i is
	 * DAY_OF_WEEK i+1; 128 allows any), found by trying each day in turn.
	 */
	static long next(int hour, int minute, int days) {
		Calendar now = Calendar.getInstance();
		Calendar day = (Calendar) now.clone();
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++) {
			boolean allowed = days == 128 || (days & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
			if (allowed && day.after(now)) {
				break;
			}
			day.add(Calendar.DATE, 1);
		}
		return day.getTimeInMillis();
	}
}
