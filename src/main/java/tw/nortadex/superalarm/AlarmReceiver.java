/*
 * On an alarm broadcast, finishes any app screens still held in static instance fields, then
 * starts AlarmLaunchActivity with the alarm ID (0 when absent) and its Setting map.
 */
package tw.nortadex.superalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MainActivity.instance != null)
			MainActivity.instance.finish();
		if (MainSettingActivity.instance != null)
			MainSettingActivity.instance.finish();
		if (AlarmSettingActivity.instance != null)
			AlarmSettingActivity.instance.finish();
		if (RingtoneSelectorActivity.instance != null)
			RingtoneSelectorActivity.instance.finish();

		Intent launchIntent = new Intent();
		launchIntent.setClass(context, AlarmLaunchActivity.class);
		// A receiver's context is not an activity, so NEW_TASK is required; EXCLUDE_FROM_RECENTS
		// keeps the alarm screen out of the recents list.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		launchIntent.putExtra("ID", intent.getIntExtra("ID", 0));
		launchIntent.putExtra("Setting", intent.getSerializableExtra("Setting"));

		context.startActivity(launchIntent);
	}

}
