/*
 * Re-arms every enabled stored alarm when the broadcast arrives, using each row's list position as
 * its alarm ID, which matches the row number minus one used elsewhere. The remaining-time toast is
 * shown only for the boot-completed broadcast.
 */
package tw.nortadex.superalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmInitReceiver extends BroadcastReceiver {

	// Sets all enabled alarms again
	@Override
	public void onReceive(Context context, Intent intent) { 		
		HashMapDAO hashMapDAO = new HashMapDAO(context.getApplicationContext());		
		ArrayList<HashMap<String, Object>> itemList = hashMapDAO.getAll();
		hashMapDAO.close();
		
		for (int i = 0; i < itemList.size(); i++){
			if((Boolean)itemList.get(i).get("Enabled")){
				// Show the toast only after booting
				if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
					AlarmFuctions.setAlarm(context, itemList.get(i), i, true, true);
				}
				else {
					AlarmFuctions.setAlarm(context, itemList.get(i), i, true, false);
				}
			}
		}
	}

}
