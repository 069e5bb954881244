/*
 * Schedules and cancels alarm broadcasts through AlarmManager and posts the ongoing notification
 * shown while an alarm rings. setAlarm builds a PendingIntent keyed by the alarm ID. For regular
 * IDs below 100 it moves the stored time to the next allowed day through setDate. It then arms an
 * RTC wakeup alarm and can toast how long remains. setDate reads AvailableDay as a bitmask where
 * bit i (value 2^i) stands for day-of-week i + 1, Sunday first, and the value 128 marks a one-time
 * alarm. setNotification posts notification 1, and tapping it reopens AlarmLaunchActivity with the
 * alarm ID.
 */
package tw.nortadex.superalarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

/*
 * A class for general Alarm function use.
 * 
 */

public class AlarmFuctions extends Activity {

	/*
	 * Sets/Cancels the alarm by passing the alarm setting.
	 */
	public static void setAlarm(Context context, HashMap<String, Object> setting,
			int ID, boolean enabled) {
		// Shows the remaining-time toast by default; callers that re-arm silently use the
		// five-argument form with false.
		AlarmFuctions.setAlarm(context, setting, ID, enabled, true);
	}

	/*
	 * Sets/Cancels the alarm by passing the alarm setting.
	 * IDs of 100 and above are snoozed alarms and keep their given time.
	 */
	public static void setAlarm(Context context, HashMap<String, Object> setting,
			int ID, boolean enabled, boolean showToast) {
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("SUPER_ALARM_PLAY");
		intent.putExtra("ID", ID);
		intent.putExtra("Setting", setting);
		// The ID is the request code, so each alarm gets its own PendingIntent.
		// FLAG_CANCEL_CURRENT drops any earlier one for that ID so the new extras are delivered,
		// and a cancel built the same way matches the alarm set earlier.
		PendingIntent pending = PendingIntent.getBroadcast(
				context, ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if (enabled) {			
			Calendar calendar = (Calendar)setting.get("Time");
			
			if (ID < 100) {
				// setDate changes the Calendar held in the setting in place and returns it, so the
				// map's Time moves to the next firing date too. Snoozed IDs skip this step and
				// fire at exactly the stored time.
				calendar = setDate(calendar, (Integer)setting.get("AvailableDay"));
			}	
			
			// Set Alarm
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
						
			// Show setting infomation
			Calendar nowTime = Calendar.getInstance();
			// The remaining time is split by truncating division: 1 day 2 h 30 min 15 s gives days
			// 1, hours 2 and minutes 30, and the seconds are dropped.
			long timeDifference = calendar.getTimeInMillis() - nowTime.getTimeInMillis();
			long days = timeDifference / DateUtils.DAY_IN_MILLIS;
			long hours = (timeDifference - DateUtils.DAY_IN_MILLIS * days) / DateUtils.HOUR_IN_MILLIS;
			long minutes = (timeDifference - DateUtils.DAY_IN_MILLIS * days - DateUtils.HOUR_IN_MILLIS * hours) / DateUtils.MINUTE_IN_MILLIS;
			
			if(showToast) {
				// When the alarm is under a minute away all three parts are zero, so a separate
				// message is shown. In the longer text, zero days or hours are left out, but
				// minutes always appear.
				if(days == 0 && hours == 0 && minutes == 0) { 
					Toast.makeText(context, 
						context.getString(R.string.lessThanMinute),
						Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, 
							context.getString(R.string.alarmSetPrefix) +
							(days > 0 ? days + context.getString(R.string.day) : "") +
							(hours > 0 ? hours + context.getString(R.string.hour) : "") +
							minutes + context.getString(R.string.minute) +
							context.getString(R.string.alarmSetSuffix),
							Toast.LENGTH_SHORT).show();
				}
			}
			
			Log.d("SetAlarm", calendar.getTime().toString());		
		}
		
		else {

			alarm.cancel(pending);

		}	

	}

	/*
	 * A helper method to set the alarm date.
	 */
	private static Calendar setDate(Calendar calendar, int availableDay) {
		Calendar nowTime = Calendar.getInstance();
		// The stored hour and minute are kept and the date is moved to today first, so comparisons
		// with nowTime weigh only the time of day.
		calendar.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
		calendar.set(Calendar.DAY_OF_YEAR, nowTime.get(Calendar.DAY_OF_YEAR));
					
		// One-time alarm
		if (availableDay == 128) {
			// Move to tomorrow if the time has already passed today
			if (calendar.compareTo(nowTime) <= 0) {
				calendar.add(Calendar.DATE, 1);
			}
		}

		else {			
			
			nowTime.setFirstDayOfWeek(Calendar.SUNDAY);			
			for (int i = 0; i < 7; i++) {
				// Scans the selected days from Sunday on. Today counts only if its time is still
				// ahead, and a later day this week is reached by adding the gap. Example: bits 1
				// and 5 (days 2 and 6) on day 4 skip day 2 and add 6 - 4 = 2 days.
				if((availableDay & (int)(Math.pow(2, i))) == (int)(Math.pow(2, i))) {
					// Check if this is time to set the time
					if(nowTime.get(Calendar.DAY_OF_WEEK) == (i + 1) && calendar.compareTo(nowTime) > 0) {
						return calendar;
					}
					else if(nowTime.get(Calendar.DAY_OF_WEEK) < (i + 1)) {
						calendar.add(Calendar.DATE, (i + 1) - nowTime.get(Calendar.DAY_OF_WEEK));
						return calendar;
					}
				}
			}
			
			// No day left this week, use the first available day of next week
			for (int i = 0; i < 7; i++) {
				if((availableDay & (int)(Math.pow(2, i))) == (int)(Math.pow(2, i))) {
					// Adds the days left in this week plus the chosen day's number. On day 7 with
					// bit 1 set, that is 7 - 7 + 2 = 2 days later. A mask with no day bits that is
					// not 128 leaves the date on today.
					calendar.add(Calendar.DATE, 7 - nowTime.get(Calendar.DAY_OF_WEEK) + (i + 1));
					break;
				}
			}
		}
		
		return calendar;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void setNotification(Context context, int ID) {
		
		Intent intent = new Intent();
		intent.setClass(context, AlarmLaunchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("ID", ID);
		// The fixed request code 1 and notification ID 1 allow one alarm notification at a time. A
		// later call replaces it, and the ID extra then points to the newest alarm.
		PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 1,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);		
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n;

		// Both branches build the same notification; build() needs API 16, so older releases use
		// getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

			Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
			builder.setSmallIcon(R.mipmap.ic_launcher);
			builder.setContentTitle(GlobalVariable.getContext().getString(R.string.app_name));
			builder.setContentText(GlobalVariable.getContext().getString(R.string.showAlarm));
			builder.setAutoCancel(false);
			builder.setContentIntent(pIntent);

			n = builder.build();

		}
		else {
			Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
			builder.setSmallIcon(R.mipmap.ic_launcher);
			builder.setContentTitle(GlobalVariable.getContext().getString(R.string.app_name));
			builder.setContentText(GlobalVariable.getContext().getString(R.string.showAlarm));
			builder.setAutoCancel(false);
			builder.setContentIntent(pIntent);

			n = builder.getNotification();

		}

		// Assigning FLAG_NO_CLEAR keeps the user from clearing the notification;
		// AlarmLaunchActivity cancels ID 1 itself when it closes.
		n.flags = Notification.FLAG_NO_CLEAR;

		nm.notify(1, n);
		
	}

}
