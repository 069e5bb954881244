/*
 * Lists the stored alarms and keeps each row's database record and its system alarm in step as
 * rows are edited, added or deleted. itemList is the single in-memory copy: every change updates
 * it, writes the database, sets or cancels alarms, and then hands the list to the adapter to
 * redraw. Edits go out to AlarmSettingActivity with request code 1 and come back through
 * onActivityResult. Deletion runs inside the list's multi-select action mode, and the adapter
 * tracks the chosen rows itself.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The alarm list. A row's position is its alarm ID and maps to database row position+1.
 */
public class MainActivity extends Activity {

	/**
	 * Assigned in onCreate to the most recently created MainActivity.
	 */
	public static MainActivity instance;
	private HashMapDAO hashMapDAO;
	/**
	 * Index i is alarm ID i and database row i+1. Adding a row replaces the whole list with a
	 * fresh getAll().
	 */
	private ArrayList<HashMap<String, Object>> itemList;
	private AlarmListAdapter alarmListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, or the layout inflates
		// with the manifest theme instead.
		setTheme(GlobalVariable.theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;

		hashMapDAO = new HashMapDAO(getApplicationContext());
		itemList = hashMapDAO.getAll();
		alarmListAdapter = new AlarmListAdapter(this, itemList, R.layout.list_item_alarm);

		ListView lstAlarm = (ListView) findViewById(R.id.lstAlarm);
		lstAlarm.setAdapter(alarmListAdapter);
		lstAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, AlarmSettingActivity.class);
				// The position travels to the editor and comes back with the edited map, so
				// onActivityResult knows which row to overwrite.
				intent.putExtra("ItemInfo", itemList.get(position));
				intent.putExtra("ItemPosition", position);
				// Request code 1 is the only one onActivityResult accepts.
				startActivityForResult(intent, 1);
			}
		});
		// In this mode a long press starts the action mode below, and each later tap toggles a
		// row's check.
		lstAlarm.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lstAlarm.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The adapter's own selection, not the ListView's checked state, is what
				// deleteSelected reads. The title shows how many rows are chosen.
				alarmListAdapter.toggleSelection(position);
				mode.setTitle(String.valueOf(alarmListAdapter.getSelectedCount()));
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				getMenuInflater().inflate(R.menu.menu_delete, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed after creation.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() == R.id.action_delete) {
					deleteSelected();
					// Finishing the mode calls onDestroyActionMode, which clears the adapter's
					// selection.
					mode.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				alarmListAdapter.removeSelection();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			// The list is reloaded from the database, so the new row shows exactly what
			// createNewData stored.
			hashMapDAO.createNewData();
			itemList = hashMapDAO.getAll();
			alarmListAdapter.update(itemList);
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, MainSettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			HashMap<String, Object> itemInfo = (HashMap<String, Object>) data.getSerializableExtra("ItemInfo");
			// Falls back to row 0 if the extra is missing.
			int position = data.getIntExtra("ItemPosition", 0);
			itemList.set(position, itemInfo);
			// Database rows are 1-based, so position 0 is row 1.
			hashMapDAO.update(position + 1, itemInfo);
			// The Enabled flag decides whether the alarm under ID position is set or cancelled.
			AlarmFuctions.setAlarm(this, itemInfo, position, (Boolean) itemInfo.get("Enabled"));
			alarmListAdapter.update(itemList);
		}
	}

	/**
	 * Every alarm is cancelled, the chosen rows go, and the rest are stored again as rows 1..n and
	 * set under their new positions.
	 */
	private void deleteSelected() {
		// Keys are list positions.
		SparseBooleanArray selected = alarmListAdapter.getSelectedIds();
		for (int i = 0; i < itemList.size(); i++) {
			// Every alarm is cancelled under its old ID because positions shift after removal.
			// With three alarms and the middle one deleted, the third moves from ID 2 to ID 1, and
			// its old alarm under 2 would otherwise stay set.
			AlarmFuctions.setAlarm(this, itemList.get(i), i, false);
		}
		// Keys are ascending, so removing from the last keeps the earlier positions valid.
		for (int i = selected.size() - 1; i >= 0; i--) {
			// keyAt returns an int, so this calls remove(int index), not remove(Object).
			itemList.remove(selected.keyAt(i));
		}
		// Clearing and re-inserting renumbers the remaining rows as 1..n to match the new
		// positions.
		hashMapDAO.clear();
		hashMapDAO.insert(itemList);
		for (int i = 0; i < itemList.size(); i++) {
			if ((Boolean) itemList.get(i).get("Enabled")) {
				// Only enabled alarms are set again, each under its new position.
				AlarmFuctions.setAlarm(this, itemList.get(i), i, true, false);
			}
		}
		alarmListAdapter.update(itemList);
	}
}
