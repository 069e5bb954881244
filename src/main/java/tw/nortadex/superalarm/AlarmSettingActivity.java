/*
 * Edits one alarm's settings, received as the intent's ItemInfo map, and hands the edited map
 * back. onCreate copies each map entry into a field and binds the seven day buttons, the repeat
 * picker and the time picker to those fields. It also builds a ten-row setting list whose row
 * order is fixed by updateSettingList. Tapping a row opens a dialog or selector that changes a
 * field and then rebuilds the list; rows that do not apply are kept in the adapter's sorted
 * hiddenPositions and skipped when a tapped row is mapped back to its fixed index. btnOk_Click
 * writes the fields back into the map and returns it as an OK result, Cancel finishes without
 * setting a result, and Preview launches AlarmLaunchActivity with the current settings.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class AlarmSettingActivity extends Activity {

	/**
	 * Alarm time. Only hour and minute are loaded into the picker, and the time listener writes
	 * them back into this same Calendar with seconds and milliseconds zeroed, so the date part
	 * stays as received.
	 */
	private Calendar cal;
	/**
	 * Day bitmask where bit i is set when day button i is selected, with i = 0 for Sunday through
	 * 6 for Saturday. The value 128, bit 7 alone, is stored when no day is selected.
	 */
	private int availableDays;
	private String msg;
	/**
	 * position is the alarm's index as received in ItemPosition; it is only echoed back in the
	 * result and preview intents.
	 */
	private int audioType, dismissType, difficulty, mathType, autoDismissDuration, snoozeTime, position;
	private Uri audio;
	private boolean vibrate, difficultyReduce;
	/**
	 * audioList is rebuilt before each launch of the ringtone selector; settingList holds the ten
	 * display rows and is replaced on every updateSettingList call.
	 */
	private ArrayList<HashMap<String, Object>> audioList, settingList;
	/**
	 * The caller's map, updated in place and sent back, so the keys written later must match the
	 * ones read in onCreate.
	 */
	private HashMap<String, Object> itemInfo;
	private NumberPicker repeatPicker;
	/**
	 * Indexed like the bits of availableDays, Sunday at 0.
	 */
	private Button[] btnValidDay = new Button[7];
	private SettingListAdapter settingListAdapter;
	private TimePicker timePicker;
	/**
	 * Holds the most recently created instance, set in onCreate.
	 */
	public static AlarmSettingActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the layout is inflated
		// with it.
		setTheme(GlobalVariable.theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_setting);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		instance = this;

		// Each lookup below is cast without a null check, so the caller must supply every key with
		// the expected type or onCreate fails.
		itemInfo = (HashMap<String, Object>) getIntent().getSerializableExtra("ItemInfo");
		position = getIntent().getIntExtra("ItemPosition", 0);
		cal = (Calendar) itemInfo.get("Time");
		availableDays = (Integer) itemInfo.get("AvailableDay");
		msg = (String) itemInfo.get("Msg");
		audioType = (Integer) itemInfo.get("AudioType");
		audio = (Uri) itemInfo.get("Audio");
		// A Uri whose text is empty is replaced by the Uri.EMPTY constant, the same value stored
		// when ringtone type 0 is chosen.
		if (audio.toString().equals("")) {
			audio = Uri.EMPTY;
		}
		vibrate = (Boolean) itemInfo.get("Vibration");
		dismissType = (Integer) itemInfo.get("DismissType");
		difficulty = (Integer) itemInfo.get("Difficulty");
		difficultyReduce = (Boolean) itemInfo.get("DifficultyReduce");
		mathType = (Integer) itemInfo.get("MathType");
		autoDismissDuration = (Integer) itemInfo.get("AutoDismissDuration");
		snoozeTime = (Integer) itemInfo.get("SnoozeTime");

		// Maps each array index to its day button, Sunday first, matching the bit order of
		// availableDays.
		for (int i = 0; i < 7; i++) {
			switch (i) {
			case 0:
				btnValidDay[i] = (Button) findViewById(R.id.btnSun);
				break;
			case 1:
				btnValidDay[i] = (Button) findViewById(R.id.btnMon);
				break;
			case 2:
				btnValidDay[i] = (Button) findViewById(R.id.btnTue);
				break;
			case 3:
				btnValidDay[i] = (Button) findViewById(R.id.btnWed);
				break;
			case 4:
				btnValidDay[i] = (Button) findViewById(R.id.btnThu);
				break;
			case 5:
				btnValidDay[i] = (Button) findViewById(R.id.btnFri);
				break;
			case 6:
				btnValidDay[i] = (Button) findViewById(R.id.btnSat);
				break;
			}
		}
		int drawableID;
		int textColor;
		// Cat and light themes get the light button drawable with white text; every other theme
		// gets the dark drawable with black text.
		if (GlobalVariable.theme == R.style.ThemeCat || GlobalVariable.theme == R.style.ThemeLight) {
			drawableID = R.drawable.button_valid_day_light;
			textColor = getResources().getColor(R.color.md_white_1000);
		} else {
			drawableID = R.drawable.button_valid_day_dark;
			textColor = getResources().getColor(R.color.md_black_1000);
		}
		for (int i = 0; i < 7; i++) {
			btnValidDay[i].setTextColor(textColor);
			// setBackground exists only from Jelly Bean on, so older versions use
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				btnValidDay[i].setBackgroundDrawable(getResources().getDrawable(drawableID));
			else
				btnValidDay[i].setBackground(getResources().getDrawable(drawableID));
			// (int) Math.pow(2, i) equals 1 << i. For example availableDays 62 selects buttons 1
			// to 5, Monday to Friday, and leaves Sunday and Saturday off.
			if ((availableDays & (int) Math.pow(2, i)) == (int) Math.pow(2, i)) {
				btnValidDay[i].setSelected(true);
			} else {
				btnValidDay[i].setSelected(false);
			}
		}
		repeatPicker = (NumberPicker) findViewById(R.id.repeatPicker);
		// Values 0 to 4 index the defaultDaysType labels. The listener handles 0 to 3; 4 is the
		// custom value set by the day buttons and has no case, so choosing it leaves the days
		// unchanged.
		repeatPicker.setMaxValue(4);
		repeatPicker.setMinValue(0);
		repeatPicker.setWrapSelectorWheel(true);
		// Keeps the picker's text field from taking focus, so the value changes only by scrolling.
		repeatPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		repeatPicker.setDisplayedValues(getResources().getStringArray(R.array.defaultDaysType));
		repeatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				switch (newVal) {
				case 0: {
					for (Button button : btnValidDay) {
						button.setSelected(false);
					}
					// 128 marks no selected day, with bits 0 to 6 all clear.
					availableDays = 128;
				}
					break;
				case 1: {
					// 127 sets bits 0 to 6, all seven days.
					availableDays = 127;
					for (Button button : btnValidDay) {
						button.setSelected(true);
					}
				}
					break;
				case 2: {
					// 62 = 2+4+8+16+32, Monday to Friday.
					availableDays = 62;
					for (int i = 0; i < 7; i++) {
						if (i == 0 || i == 6) {
							btnValidDay[i].setSelected(false);
						} else {
							btnValidDay[i].setSelected(true);
						}
					}
				}
					break;
				case 3: {
					// 65 = 1+64, Sunday and Saturday.
					availableDays = 65;
					for (int i = 0; i < 7; i++) {
						if (i == 0 || i == 6) {
							btnValidDay[i].setSelected(true);
						} else {
							btnValidDay[i].setSelected(false);
						}
					}
				}
					break;
				}
			}
		});

		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hour, int min) {
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, min);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
			}
		});

		// Builds settingList before the adapter exists. On this first call the adapter update
		// inside throws and is caught, and the list is then passed to the constructor below.
		updateSettingList();

		settingListAdapter = new SettingListAdapter(this, settingList, R.layout.list_item_setting,R.layout.list_item_setting_checkbox);
		// Initial hidden rows: 2 (ringtone) when audioType is 0, and 5 to 7 unless dismissType is
		// 1. When dismissType is 1, only 6 is hidden, and only if difficulty is 0. The row dialogs
		// keep these same rules when the values change.
		if (audioType == 0) {
			settingListAdapter.hiddenPositions.add(2);
		}
		if (dismissType != 1) {
			settingListAdapter.hiddenPositions.add(5);
			settingListAdapter.hiddenPositions.add(6);
			settingListAdapter.hiddenPositions.add(7);
		} else if (difficulty == 0) {
			settingListAdapter.hiddenPositions.add(6);
		}
		// The click handler's index remapping relies on hiddenPositions being in ascending order.
		if (settingListAdapter.hiddenPositions.size() > 0) {
			Collections.sort(settingListAdapter.hiddenPositions);
		}
		ListView lstSetting = (ListView) findViewById(R.id.lstSetting);
		lstSetting.setAdapter(settingListAdapter);
		lstSetting.setOnItemClickListener(lstSetting_ItemClick);
	}

	
	/**
	 * Called from the layout for each day button; the button's tag must hold its index, 0 to 6.
	 */
	public void btnValidDay_Click(View v) {
		// reset defaultDaysType to custom
		repeatPicker.setValue(4);
		int index = Integer.parseInt(v.getTag().toString());
		// Toggles the tapped button, then rebuilds the mask from all seven buttons. For example,
		// Monday and Friday selected give 2 + 32 = 34.
		btnValidDay[index].setSelected(!btnValidDay[index].isSelected());
		availableDays = 0;
		for (int i = 0; i < 7; i++) {
			if (btnValidDay[i].isSelected()) {
				availableDays += (int) Math.pow(2, i);
			}
		}
		// Deselecting the last day falls back to the no-day value 128 and moves the picker to
		// entry 0, the same state that entry 0 sets.
		if (availableDays == 0) {
			availableDays = 128;
			repeatPicker.setValue(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used for both ringtone selector launches; the result carries the
		// chosen sound as text in the Uri extra.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Only audio changes here, because audioType was already set when the ringtone
				// type dialog closed.
				audio = Uri.parse(data.getStringExtra("Uri"));
				updateSettingList();
			}
			break;
		}
	}

	/**
	 * Rebuilds all ten rows from the fields in a fixed order: 0 message, 1 ringtone type, 2
	 * ringtone, 3 vibrate, 4 dismiss type, 5 difficulty, 6 difficulty change, 7 math type, 8
	 * auto-dismiss duration, 9 snooze time. Rows 3 and 6 carry Checked instead of Content.
	 * hiddenPositions and the click switch use these indices, so adding or moving a row means
	 * updating both.
	 */
	private void updateSettingList() {
		settingList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("Caption", getString(R.string.msg));
		hashMap.put("Content", msg);
		settingList.add(hashMap);
		HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
		hashMap1.put("Caption", getString(R.string.ringtoneType));
		hashMap1.put("Content", audioType);
		settingList.add(hashMap1);
		HashMap<String, Object> hashMap2 = new HashMap<String, Object>();
		hashMap2.put("Caption", getString(R.string.ringtone));
		hashMap2.put("Content", audio);
		settingList.add(hashMap2);
		HashMap<String, Object> hashMap3 = new HashMap<String, Object>();
		hashMap3.put("Caption", getString(R.string.vibrate));
		hashMap3.put("Checked", vibrate);
		settingList.add(hashMap3);
		HashMap<String, Object> hashMap4 = new HashMap<String, Object>();
		hashMap4.put("Caption", getString(R.string.dismissType));
		hashMap4.put("Content", dismissType);
		settingList.add(hashMap4);
		HashMap<String, Object> hashMap5 = new HashMap<String, Object>();
		hashMap5.put("Caption", getString(R.string.difficultyLevel));
		hashMap5.put("Content", difficulty);
		settingList.add(hashMap5);
		HashMap<String, Object> hashMap6 = new HashMap<String, Object>();
		hashMap6.put("Caption", getString(R.string.difficultyChange));
		hashMap6.put("Checked", difficultyReduce);
		settingList.add(hashMap6);
		HashMap<String, Object> hashMap7 = new HashMap<String, Object>();
		hashMap7.put("Caption", getString(R.string.mathType));
		hashMap7.put("Content", mathType);
		settingList.add(hashMap7);
		HashMap<String, Object> hashMap8 = new HashMap<String, Object>();
		hashMap8.put("Caption", getString(R.string.autoDismissDuration));
		hashMap8.put("Content", autoDismissDuration);
		settingList.add(hashMap8);
		HashMap<String, Object> hashMap9 = new HashMap<String, Object>();
		hashMap9.put("Caption", getString(R.string.snoozeTime));
		hashMap9.put("Content", snoozeTime);
		settingList.add(hashMap9);
		try {
			settingListAdapter.update(settingList);
			settingListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes every field back into itemInfo, including Time and AvailableDay, and returns the
	 * launching intent with ItemInfo and ItemPosition as an OK result.
	 */
	public void btnOk_Click(View v) {
		try{
			// Clearing focus first lets a value still being edited in the time picker reach cal
			// through the time listener before cal is stored.
			timePicker.clearFocus();
		} catch(Exception ex){

		}	
		
		itemInfo.put("Time", cal);
		itemInfo.put("AvailableDay", availableDays);
		itemInfo.put("Msg", msg);
		itemInfo.put("AudioType", audioType);
		itemInfo.put("Audio", audio);
		itemInfo.put("Vibration", vibrate);
		itemInfo.put("DismissType", dismissType);
		itemInfo.put("Difficulty", difficulty);
		itemInfo.put("DifficultyReduce", difficultyReduce);
		itemInfo.put("MathType", mathType);
		itemInfo.put("AutoDismissDuration", autoDismissDuration);
		itemInfo.put("SnoozeTime", snoozeTime);

		// Reusing the launching intent keeps any other extras the caller put on it.
		Intent intent = getIntent();
		intent.putExtra("ItemInfo", itemInfo);
		intent.putExtra("ItemPosition", position);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Finishes without calling setResult, so no ItemInfo extra is returned to the caller.
	 */
	public void btnCancel_Click(View v) {
		finish();
	}

	/**
	 * Opens the alarm screen in preview mode with the current settings, passing the alarm's
	 * position as ID. Time, AvailableDay and DifficultyReduce are not written into itemInfo here,
	 * so the preview gets them as held in the map.
	 */
	public void btnPreview_Click(View v) {
        Intent intent = new Intent(this, AlarmLaunchActivity.class);
        intent.putExtra("ID", position);
        
        itemInfo.put("Msg", msg);
		itemInfo.put("AudioType", audioType);
		itemInfo.put("Audio", audio);
		itemInfo.put("Vibration", vibrate);
		itemInfo.put("DismissType", dismissType);
		itemInfo.put("Difficulty", difficulty);
		itemInfo.put("MathType", mathType);
		itemInfo.put("AutoDismissDuration", autoDismissDuration);
		itemInfo.put("SnoozeTime", snoozeTime);
		
		intent.putExtra("Setting", itemInfo);
        intent.putExtra("Preview", true);
        startActivity(intent);
		
	}
	
	/**
	 * Inside this listener, position is the visible row index and shadows the field of the same
	 * name. It is turned into a fixed row index before the switch.
	 */
	protected AdapterView.OnItemClickListener lstSetting_ItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				timePicker.clearFocus();
			} catch(Exception ex){

			}
			// Walks the ascending hidden indices and moves position past each one at or below it.
			// With hidden rows 2, 5, 6 and 7, visible row 2 becomes 3 (vibrate), while visible row
			// 4 steps through 5, 6 and 7 and ends at 8 (auto-dismiss duration).
			for (int i : settingListAdapter.hiddenPositions) {
				if (i <= position) {
					position++;
				}
			}
			switch (position) {
			case 0:
				// The text field starts with the current message; only OK stores the edited text
				// and rebuilds the list.
				final EditText input = new EditText(AlarmSettingActivity.this);
				input.setText(msg);
				new AlertDialog.Builder(AlarmSettingActivity.this)
						.setTitle(getString(R.string.msg))
						.setView(input)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								msg = input.getText().toString();
								updateSettingList();
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
				break;
			case 1:
				new AlertDialog.Builder(AlarmSettingActivity.this).setTitle(getString(R.string.ringtoneType))
						.setItems(getResources().getStringArray(R.array.ringtoneTypes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen index becomes audioType. Type 0 clears the sound and
								// hides row 2. Types 1 and 2 show row 2 and preset the default
								// ringtone until a specific sound is picked.
								audioType = which;
								switch (audioType) {
								case 0:
									audio = Uri.EMPTY;
									if (!settingListAdapter.hiddenPositions.contains(2)) {
										settingListAdapter.hiddenPositions.add(2);
										Collections.sort(settingListAdapter.hiddenPositions);
									}
									break;
								case 1:
								case 2:
									try {
										// remove with an Integer object removes the value 2,
										// whereas remove(int) would remove the element at index 2.
										settingListAdapter.hiddenPositions.remove(new Integer(2));
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									audio = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
									break;
								}
								updateSettingList();
							}
						}).show();
				break;
			case 2:
				Intent intent;
				// Builds the list handed to RingtoneSelectorActivity: type 1 lists system
				// ringtones and type 2 lists music from external storage. Each entry has Uri,
				// Title, a formatted Duration, and a Checked flag that is true when its Uri equals
				// the current audio.
				switch (audioType) {
				case 1:
					audioList = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					// The default ringtone is placed first, ahead of the entries from the cursor.
					Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					hashMap.put("Uri", uri);
					hashMap.put("Title", (RingtoneManager.getRingtone(AlarmSettingActivity.this, uri)).getTitle(AlarmSettingActivity.this));
					// The player is created only to read the sound's length and is released right
					// after.
					MediaPlayer mp = MediaPlayer.create(AlarmSettingActivity.this, uri);
					// create gives null for a sound it cannot open, which is then listed as 00:00.
					int seconds = mp != null ? mp.getDuration() / 1000 : 0;
					// Hours appear only when non-zero, while minutes always show two digits. 45
					// gives "00:45", 125 gives "02:05" and 3725 gives "01:02:05".
					hashMap.put("Duration", (seconds / 3600 > 0 ? String.format("%02d", seconds / 3600) + ":" : "") + (seconds % 3600 / 60 > 0 ? String.format("%02d", seconds % 3600 / 60) + ":" : "00:") + String.format("%02d", seconds % 3600 % 60));
					if (uri.equals(audio)) {
						hashMap.put("Checked", true);
					} else {
						hashMap.put("Checked", false);
					}
					if (mp != null)
						mp.release();
					audioList.add(hashMap);

					RingtoneManager ringtoneManager = new RingtoneManager(AlarmSettingActivity.this);
					ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
					Cursor cursor = ringtoneManager.getCursor();
					if (cursor != null) {
						while (cursor.moveToNext()) {
							hashMap = new HashMap<String, Object>();
							// RingtoneManager's cursor holds the id in column 0, the title in
							// column 1 and the base Uri in column 2; joining base and id gives the
							// Uri of that sound.
							uri = Uri.parse(cursor.getString(2) + "/" + cursor.getString(0));
							hashMap.put("Uri", uri);
							hashMap.put("Title", cursor.getString(1));
							mp = MediaPlayer.create(AlarmSettingActivity.this, uri);
							seconds = mp != null ? mp.getDuration() / 1000 : 0;
							if (mp != null)
								mp.release();
							hashMap.put("Duration", (seconds / 3600 > 0 ? String.format("%02d", seconds / 3600) + ":" : "") + (seconds % 3600 / 60 > 0 ? String.format("%02d", seconds % 3600 / 60) + ":" : "00:") + String.format("%02d", seconds % 3600 % 60));
							if (uri.equals(audio)) {
								hashMap.put("Checked", true);
							} else {
								hashMap.put("Checked", false);
							}
							audioList.add(hashMap);
						}
					}

					intent = new Intent(AlarmSettingActivity.this, RingtoneSelectorActivity.class);
					intent.putExtra("RingtoneList", audioList);
					startActivityForResult(intent, 1);
					break;
				case 2:
					// Music is listed only while external storage is mounted; otherwise a toast is
					// shown and no selector opens.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// Refresh Music List
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
							// KitKat and later scan the storage root through
							// MediaScannerConnection, while older versions send the media-mounted
							// broadcast. Both return without waiting for the scan, so the query
							// below reads what the media store holds at that moment.
							MediaScannerConnection.scanFile(GlobalVariable.getContext(), new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
						} else {
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						}
						cursor = null;
						try {
							// Get Music List
							cursor = AlarmSettingActivity.this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
							// A null cursor shows a toast and returns before the selector opens;
							// the finally block still runs.
							if (cursor != null) {
								audioList = new ArrayList<HashMap<String, Object>>();
								while (cursor.moveToNext()) {
									hashMap = new HashMap<String, Object>();
									// Music entries use the DATA column, the file path, as their
									// Uri. A chosen music sound is therefore stored as a path Uri,
									// and that is what the Checked test compares.
									uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
									hashMap.put("Uri", uri);
									hashMap.put("Title", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
									// The media store gives the duration in milliseconds, so music
									// needs no player to measure it.
									seconds = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000;
									hashMap.put("Duration", (seconds / 3600 > 0 ? String.format("%02d", seconds / 3600) + ":" : "") + (seconds % 3600 / 60 > 0 ? String.format("%02d", seconds % 3600 / 60) + ":" : "00:") + String.format("%02d", seconds % 3600 % 60));
									if (uri.equals(audio)) {
										hashMap.put("Checked", true);
									} else {
										hashMap.put("Checked", false);
									}
									audioList.add(hashMap);
								}
							} else {
								Toast.makeText(AlarmSettingActivity.this, getString(R.string.noMusicFound), Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(AlarmSettingActivity.this, getString(R.string.getMusicError), Toast.LENGTH_SHORT).show();
							return;
						} finally {
							// Closes the cursor on every path, including the early returns above.
							if (cursor != null) {
								cursor.close();
							}
						}
						// Open ringtone selector
						intent = new Intent(AlarmSettingActivity.this, RingtoneSelectorActivity.class);
						intent.putExtra("RingtoneList", audioList);
						startActivityForResult(intent, 1);
					} else {
						Toast.makeText(AlarmSettingActivity.this, getString(R.string.getMusicError), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			case 3:
				// Checkbox rows flip their value on tap, with no dialog.
				vibrate = !vibrate;
				updateSettingList();
				break;
			case 4:
				new AlertDialog.Builder(AlarmSettingActivity.this).setTitle(getString(R.string.dismissType))
						.setItems(getResources().getStringArray(R.array.dismissType), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismiss type 1 shows rows 5 and 7, and row 6 only when
								// difficulty is not 0. Any other type hides all three.
								dismissType = which;
								if (dismissType == 1) {
									try {
										settingListAdapter.hiddenPositions.remove(new Integer(5));
									} catch (Exception ex) {
									}
									try {
										settingListAdapter.hiddenPositions.remove(new Integer(7));
									} catch (Exception ex) {
									}
									if (difficulty != 0) {
										try {
											settingListAdapter.hiddenPositions.remove(new Integer(6));
										} catch (Exception ex) {
										}
									}
								} else {
									// Each index is added only once. A duplicate would make the
									// remapping loop step past the same row twice and land one row
									// too far.
									if (!settingListAdapter.hiddenPositions.contains(5)) {
										settingListAdapter.hiddenPositions.add(5);
									}
									if (!settingListAdapter.hiddenPositions.contains(6)) {
										settingListAdapter.hiddenPositions.add(6);
									}
									if (!settingListAdapter.hiddenPositions.contains(7)) {
										settingListAdapter.hiddenPositions.add(7);
									}
									Collections.sort(settingListAdapter.hiddenPositions);
								}
								updateSettingList();
							}
						}).show();
				break;
			case 5:
				new AlertDialog.Builder(AlarmSettingActivity.this).setTitle(getString(R.string.difficultyLevel))
						.setItems(getResources().getStringArray(R.array.difficulty), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								difficulty = which;
								if (difficulty != 0) {
									try {
										settingListAdapter.hiddenPositions.remove(new Integer(6));
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} else {
									if (!settingListAdapter.hiddenPositions.contains(6)) {
										settingListAdapter.hiddenPositions.add(6);
										Collections.sort(settingListAdapter.hiddenPositions);
									}
								}
								updateSettingList();
							}
						}).show();
				break;
			case 6:
				difficultyReduce = !difficultyReduce;
				updateSettingList();
				break;
			case 7:
				LayoutInflater layoutInflater = LayoutInflater.from(AlarmSettingActivity.this);
				View promptView = layoutInflater.inflate(R.layout.dialog_title_subtitle, null);
				TextView txtTitle = ((TextView) promptView.findViewById(R.id.txtTitle));
				txtTitle.setText(GlobalVariable.getContext().getString(R.string.mathType));
				TextView txtSubtitle = ((TextView) promptView.findViewById(R.id.txtSubtitle));
				txtSubtitle.setText(GlobalVariable.getContext().getString(R.string.mathTypeMsg));

				// Math types form a bitmask like availableDays, where bit i set means choice i is
				// checked. For example, mathType 5 checks choices 0 and 2.
				final boolean[] checked = new boolean[GlobalVariable.EXTERNAL_PROBLEM_TYPE_COUNT];
				for (int i = 0; i < checked.length; i++) {
					if ((mathType & (int) Math.pow(2, i)) == (int) Math.pow(2, i)) {
						checked[i] = true;
					}
				}
				// Kept so Cancel can restore mathType, because each checkbox tap changes mathType
				// immediately.
				final int back = mathType;
				new AlertDialog.Builder(AlarmSettingActivity.this).setCustomTitle(promptView).setMultiChoiceItems(GlobalVariable.getContext().getResources().getStringArray(R.array.mathType), checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Recomputes the whole mask from the checked array on every tap. The OK
						// button has no listener, so it closes the dialog and keeps the current
						// mask.
						checked[which] = isChecked;
						mathType = 0;
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								mathType += (int) Math.pow(2, i);
							}
						}
						updateSettingList();
					}
				}).setPositiveButton(GlobalVariable.getContext().getString(R.string.ok), null).setNegativeButton(GlobalVariable.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mathType = back;
						updateSettingList();
					}
				}).show();
				break;
			case 8: {
				layoutInflater = LayoutInflater.from(AlarmSettingActivity.this);
				View numPickerView = layoutInflater.inflate(R.layout.dialog_number_picker, null);
				final NumberPicker numPicker = (NumberPicker) numPickerView.findViewById(R.id.numPicker);
				// The picker indexes the normalDuration string array, and OK reads
				// GlobalVariable.normalDuration at the same index, so the two arrays must match in
				// order and length.
				numPicker.setMaxValue(getResources().getStringArray(R.array.normalDuration).length - 1);
				numPicker.setMinValue(0);
				// If the current duration is not found in the table, the picker starts at index 0.
				int index = 0;
				for (int i = 0; i < GlobalVariable.normalDuration.length; i++) {
					if (GlobalVariable.normalDuration[i] == autoDismissDuration) {
						index = i;
						break;
					}
				}
				numPicker.setWrapSelectorWheel(true);
				numPicker.setDisplayedValues(getResources().getStringArray(R.array.normalDuration));
				numPicker.setValue(index);
				numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numPickerView.findViewById(R.id.txtUnit).setVisibility(View.GONE);
				new AlertDialog.Builder(AlarmSettingActivity.this)
						.setTitle(getString(R.string.autoDismissDuration))
						.setView(numPickerView)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								autoDismissDuration = GlobalVariable.normalDuration[numPicker.getValue()];
								updateSettingList();
							}
						}).show();
			}
				break;
			// Same picker as row 8, applied to snoozeTime.
			case 9: {
				layoutInflater = LayoutInflater.from(AlarmSettingActivity.this);
				View numPickerView = layoutInflater.inflate(R.layout.dialog_number_picker, null);
				final NumberPicker numPicker = (NumberPicker) numPickerView.findViewById(R.id.numPicker);
				numPicker.setMaxValue(getResources().getStringArray(R.array.normalDuration).length - 1);
				numPicker.setMinValue(0);
				int index = 0;
				for (int i = 0; i < GlobalVariable.normalDuration.length; i++) {
					if (GlobalVariable.normalDuration[i] == snoozeTime) {
						index = i;
						break;
					}
				}
				numPicker.setWrapSelectorWheel(true);
				numPicker.setDisplayedValues(getResources().getStringArray(R.array.normalDuration));
				numPicker.setValue(index);
				numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numPickerView.findViewById(R.id.txtUnit).setVisibility(View.GONE);
				new AlertDialog.Builder(AlarmSettingActivity.this)
						.setTitle(getString(R.string.snoozeTime))
						.setView(numPickerView)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								snoozeTime = GlobalVariable.normalDuration[numPicker.getValue()];
								updateSettingList();
							}
						}).show();
			}
				break;
			}
		}
	};
}
