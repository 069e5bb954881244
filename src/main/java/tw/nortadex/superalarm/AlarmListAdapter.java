/*
 * Binds the stored alarm settings to rows that show the time, the selected days, the message and
 * an on/off switch. Rows are recycled, with a ViewHolder kept in each view's tag. Flipping a
 * switch updates the in-memory map, writes it to database row position + 1, and sets or cancels
 * the alarm with the position as its ID. A separate set of selected positions, changed through the
 * toggleSelection methods, controls only each row's highlighted background.
 */
package tw.nortadex.superalarm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> itemList;
	private LayoutInflater inflater;
	private int resource;
	/**
	 * Keys are list positions and only selected ones are stored, since deselecting deletes the
	 * key, so size() is the selection count.
	 */
	private SparseBooleanArray selectedItemsIds;
	private ViewHolder viewHolder;

	public AlarmListAdapter(Context context,
			ArrayList<HashMap<String, Object>> items, int resource) {
		this.context = context;
		this.itemList = items;
		this.resource = resource;
		inflater = LayoutInflater.from(context);
		selectedItemsIds = new SparseBooleanArray();
	}

	public int getCount() {
		return itemList.size();
	}

	public HashMap<String, Object> getItem(int position) {
		return itemList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		viewHolder = null;

		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			viewHolder = new ViewHolder(
					(TextView) convertView.findViewById(R.id.txtTime), 
					(TextView) convertView.findViewById(R.id.txtValidDay), 
					(TextView) convertView.findViewById(R.id.txtMsg), 
					(Switch) convertView.findViewById(R.id.swhAlarm)
					);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> itemInfo = itemList.get(position);

		if (itemInfo != null) {
			// %tR prints the Calendar as 24-hour hours and minutes, such as 07:05.
			viewHolder.txtTime.setText(String.format("%tR", itemInfo.get("Time")));			
			
			// Cleared first because the loop below appends to whatever the recycled row showed
			// before.
			viewHolder.txtValidDay.setText("");
			
			// Translating The Days
			int days = (Integer)itemInfo.get("AvailableDay");
			// 128 marks a one-time alarm and 127 has all seven day bits set, so each gets a single
			// label.
			if(days == 128) {
				viewHolder.txtValidDay.setText(GlobalVariable.getContext().getResources().getStringArray(R.array.defaultDaysType)[0]);
			}
			else if(days == 127) {
				viewHolder.txtValidDay.setText(GlobalVariable.getContext().getString(R.string.everyday));
			}
			else {
				for (int i = 0; i < 7; i++) {
					String temp = GlobalVariable.getContext().getResources().getStringArray(R.array.days)[i];

					// Names longer than three characters are cut to three plus a dot, so a name
					// like Monday becomes Mon.; bit i selects entry i of the days array.
					temp = (temp.length() > 3) ? temp.substring(0, 3) + "." : temp;

					if((days & (int)(Math.pow(2, i))) == (int)(Math.pow(2, i))) {
						viewHolder.txtValidDay.setText(viewHolder.txtValidDay.getText() + temp + " ");
					}
				}
			}
			
			viewHolder.txtMsg.setText((String)itemInfo.get("Msg"));
			
			viewHolder.swhAlarm.setChecked((Boolean)itemInfo.get("Enabled"));
			
			// The listener is set on every bind because a recycled switch would otherwise keep the
			// listener of an earlier position.
			viewHolder.swhAlarm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					// Update itemList
					itemList.get(position).put("Enabled", !(Boolean)itemList.get(position).get("Enabled"));
					
					// Update database
					HashMapDAO hashMapDAO = new HashMapDAO(context.getApplicationContext());
					// Row position + 1 and alarm ID position follow the same numbering as
					// AlarmInitReceiver and AlarmLaunchActivity.
					hashMapDAO.update(position + 1, itemList.get(position));
					
					// Set/Cancel alarm
					AlarmFuctions.setAlarm(context, itemList.get(position), position, (Boolean)itemList.get(position).get("Enabled"));
					
				}
			});
			
			
			
			updateBackground(position, convertView);
		}

		return convertView;
	}
	
	public void update(ArrayList<HashMap<String, Object>> items) {		
		// The selection is kept by position and is not cleared here.
		this.itemList = items;
		notifyDataSetChanged();
	}
	
	public void toggleSelection(int position) {
		toggleSelection(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		selectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void toggleSelection(int position, boolean value) {
		if (value) {
			selectedItemsIds.put(position, value);
		} else {
			selectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return selectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return selectedItemsIds;
	}

	private class ViewHolder {
		
		TextView txtTime;
		TextView txtValidDay;
		TextView txtMsg;
		Switch swhAlarm;

		public ViewHolder(TextView txtTime, 
				TextView txtValidDay,
				TextView txtMsg,
				Switch swhAlarm) {
			this.txtTime = txtTime;
			this.txtValidDay = txtValidDay;
			this.txtMsg = txtMsg;
			this.swhAlarm = swhAlarm;
		}
	}
	
	public void updateBackground(int position, View v) {
		// Change the background of selected items
		int selectedItem = R.drawable.background_transparent;
		if (selectedItemsIds.get(position)) {
			selectedItem = R.drawable.background_list_selected_lightblue;
		}

		// The background is chosen on every bind, so a recycled view drops a highlight left from
		// the position it showed before.
		Drawable background = context.getResources().getDrawable(
				selectedItem);

		// Set the background of the list item
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(background);
			v.setPadding(10, 0, 10, 0);
		} else {
			v.setBackground(background);
			v.setPadding(10, 0, 10, 0);
		}
	}
	
}
