/*
 * Runs the ringing alarm screen. It shows over the lock screen, reads the alarm ID and setting
 * from the launching intent, posts the ongoing notification and starts vibration and looping
 * audio, with an optional fade-in. It can also dismiss itself after a set number of seconds. Stop
 * either ends the alarm at once or opens a math or touch task and ends it on RESULT_OK, while
 * Snooze re-arms it under ID + 100. Each normal ending goes through abortAlarm, which stops sound
 * and vibration, restores the music volume, updates the stored alarm, clears the notification and
 * finishes.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmLaunchActivity extends Activity {

	/**
	 * The fade-in runs in integer steps from 0 to 100, which updateVolume maps to the player's 0.0
	 * to 1.0 volume.
	 */
	private static final int 	INT_VOLUME_MIN 	= 0;
	private static final int 	INT_VOLUME_MAX 	= 100;
	private static final float 	FLOAT_VOLUME_MIN = 0.0f;
	private static final float 	FLOAT_VOLUME_MAX = 1.0f;
	
	private int ID;
	private HashMapDAO hashMapDAO;
	private HashMap<String, Object> setting;	
	private AudioManager mAudioManager;
	private Vibrator vibrator;	
	private MediaPlayer mediaPlayer;
	
	/**
	 * The music stream volume from before the alarm raised it; it is restored when the alarm ends
	 * or setup fails.
	 */
	private int originalVolume;
	private int currentVolume = 0;
	/**
	 * Non-null only while a fade-in is running; the timer thread and abortAlarm both read and
	 * clear it while holding this activity's lock.
	 */
	private Timer timer = null;
	
	private boolean preview = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(GlobalVariable.theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_launch);
				
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// In preview, Back can dismiss the alarm and the stored alarm is never changed.
		preview = getIntent().getBooleanExtra("Preview", false);
		
		hashMapDAO = new HashMapDAO(getApplicationContext());
		
		// Get the alarm setting.
		try {
			// Get ID and setting
			ID = getIntent().getIntExtra("ID", 0);
			setting = (HashMap<String, Object>)getIntent().getSerializableExtra("Setting");
			
			// Get buttons and texts
			Button btnSnooze = (Button)findViewById(R.id.btnSnooze);
			TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
			
			if((Integer)setting.get("SnoozeTime") > 0) {
				btnSnooze.setVisibility(View.VISIBLE);
			}
			else {
				btnSnooze.setVisibility(View.INVISIBLE);
			}
				    		
			txtMsg.setText((String)setting.get("Msg"));
			
			// Show an ongoing notification
			AlarmFuctions.setNotification(this, ID);
			
			// Set vibration
			if((Boolean)setting.get("Vibration")) {
				vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = {
					200, 300
				};
				
				vibrator.vibrate(pattern, 0);
			}
					
			// Set audio
			if (!setting.get("Audio").toString().equals("")) {
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Integer arithmetic: a stream maximum of 15 with maxVolume 80 gives 15 * 80 / 100
				// = 12.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
						mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * GlobalVariable.maxVolume / 100, 
						0);			

	        	// Set Ringtone
	        	mediaPlayer = MediaPlayer.create(this, 
	        			(Uri)setting.get("Audio"));
	        	// Default Ringtone for non-vaild alarm
	        	if(mediaPlayer == null) {
	        		// If the saved sound cannot be opened, the default ringtone plays instead.
	        		mediaPlayer = MediaPlayer.create(this, 
		        			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	        	}
	        	mediaPlayer.setLooping(true);	        				
				
				// Set fade duration milliseconds to 0 for disabling it
				if(GlobalVariable.fadeDuration > 0) {					
					// Playback starts silent and each tick adds one step. The delay is
					// fadeDuration / 100 ms, so 10000 ms gives a tick every 100 ms and full volume
					// after 100 ticks.
					updateVolume(0);
					mediaPlayer.start();	
					timer = new Timer(true);
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							// Locks the same monitor as the synchronized abortAlarm, so a tick
							// cannot touch the player while it is being released.
							synchronized (AlarmLaunchActivity.this) {
								// abortAlarm nulls the timer when it releases the player.
								if (timer == null) return;
								updateVolume(1);
								if (currentVolume == INT_VOLUME_MAX) {
									timer.cancel();
									timer.purge();
									timer = null;
								}
							}
						}
					};
					int delay = GlobalVariable.fadeDuration / INT_VOLUME_MAX;
					timer.schedule(task, delay, delay);
				}
				
				else {
					mediaPlayer.start();	
				}
			}
			
			// Set ending timer
			if((Integer)setting.get("AutoDismissDuration") > 0) {
				// Posted on the main thread; the duration is in seconds, so 30 becomes 30000 ms.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
					     // Skip if the alarm was already dismissed
					     if (!isFinishing()) {
					        abortAlarm();
					     }
					  }
				}, ((Integer)setting.get("AutoDismissDuration")) * 1000);
			}
		} 
		catch(Exception e) {
			// Disable the alarm and close this alarm
			ID = getIntent().getIntExtra("ID", 0);
			// Only what was started before the failure is undone; vibrator and mAudioManager stay
			// null if their step was never reached.
			if (vibrator != null) vibrator.cancel();
			if (mAudioManager != null) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			// Any failure above disables this alarm. The database row is ID + 1 because IDs are
			// 0-based list positions. As in abortAlarm, a preview or a snoozed ID (100 and above)
			// leaves the database alone.
			if (!preview && ID < 100) {
				HashMap<String, Object> setting = hashMapDAO.get(ID + 1);
				setting.put("Enabled", false);					
				hashMapDAO.update(ID + 1, setting);
				hashMapDAO.close();
			}
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);
			finish();
		}
		
	}
	
	private void updateVolume(int volume) {
		// Clamps the step to 0..100, then maps it with 1 - ln(100 - v) / ln(100), which rises
		// slowly at first: v = 0 gives 0, v = 90 gives 0.5 and v = 99 gives 1. At v = 100, ln(0)
		// is negative infinity and the result is infinite, which the clamp below turns into 1.0.
		currentVolume += volume;
		if (currentVolume < INT_VOLUME_MIN)
			currentVolume = INT_VOLUME_MIN;
		else if (currentVolume > INT_VOLUME_MAX)
			currentVolume = INT_VOLUME_MAX;
		float fVolume = 1 - (float)Math.log(INT_VOLUME_MAX - currentVolume) / (float)Math.log(INT_VOLUME_MAX);
		if (fVolume < FLOAT_VOLUME_MIN)
			fVolume = FLOAT_VOLUME_MIN;
		else if (fVolume > FLOAT_VOLUME_MAX)
			fVolume = FLOAT_VOLUME_MAX;
		mediaPlayer.setVolume(fVolume, fVolume);
	}
	
	@Override
	public void onBackPressed() {
		// Outside preview Back does nothing, so only the buttons or the auto-dismiss can end the
		// alarm.
		if(preview) {
			abortAlarm();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turn off notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}
	
	public void btnSnooze_Click(View v) {
		// Snooze alarm
		Calendar calendar = Calendar.getInstance();
		// The snooze time is in seconds from now. Adding 100 to the ID makes setAlarm keep this
		// exact time and gives the snooze its own PendingIntent, separate from the regular alarm;
		// an already snoozed ID keeps its value.
		calendar.add(Calendar.SECOND, (Integer)setting.get("SnoozeTime"));
		setting.put("Time", calendar);						
		
		// Snooze mark
		AlarmFuctions.setAlarm(this, setting, ((ID < 100) ? ID+100 : ID), true);
		abortAlarm();
	}
	
	public void btnStopAlarm_Click(View v) {
		// Dismiss by dismiss type
		switch((Integer)setting.get("DismissType")) {
			
			case 0:
			{				
				abortAlarm();
				break;
			}
			
			case 1: 
			case 2:
			{
				// Run a Activity for getting math result, or the touch on the target
				Intent intent = new Intent();
				intent.setClass(this, (Integer)setting.get("DismissType") == 1 ? AlarmMathActivity.class : AlarmTouchActivity.class);
				intent.putExtra("ID", ID);
				intent.putExtra("Setting", setting);
				// Request code 1 is the one onActivityResult checks; any result other than
				// RESULT_OK leaves the alarm ringing.
				startActivityForResult(intent, 1);				
				break;
			}
		
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int 
			resultCode, Intent intent) {
		
		switch (requestCode) {
		case 1:
			if(resultCode == RESULT_OK){
				abortAlarm();
			}
			break;
		}
	}
	
	/**
	 * Synchronized with the fade timer task, so for that task clearing timer and releasing the
	 * player happen as one step.
	 */
	private synchronized void abortAlarm() {					
	
			// Stop vibration
			if((Boolean)setting.get("Vibration")) vibrator.cancel();
			
			
			// Uses the same test as onCreate, so mediaPlayer and mAudioManager exist when this
			// runs; the timer is stopped before the player is released.
			if (!setting.get("Audio").toString().equals("")) {				
				if(timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				
				// Close audio
				mediaPlayer.reset();
				mediaPlayer.release();
				
				// Recover to original volume
				try {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
				}
				catch (Exception e) {

				}
			} 				
			// Disable one-time alarms, reset repeating ones
			// PS : For preview, don't update the database
			if(!preview) {
				// IDs are 0-based positions while database rows start at 1, hence ID + 1; IDs of
				// 100 and above are snoozed firings and leave the stored alarm unchanged.
				if(ID < 100) {
					// This local setting is the stored row and hides the field, so a snoozed Time
					// in the field is never written back. Re-arming a repeating alarm moves it to
					// its next selected day through setDate.
					HashMap<String, Object> setting = hashMapDAO.get(ID + 1);
					if((Integer)setting.get("AvailableDay") == 128) {
						setting.put("Enabled", false);					
						hashMapDAO.update(ID + 1, setting);
						hashMapDAO.close();
					}
					else {
						hashMapDAO.update(ID + 1, setting);
						hashMapDAO.close();	
						// Reset alarm
						AlarmFuctions.setAlarm(this, setting, ID, true);
					}
				}
			}
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);
			finish();

	}
	
	
}
