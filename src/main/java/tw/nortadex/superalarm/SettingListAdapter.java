/*
 * Feeds an alarm's settings into a ListView: each HashMap in itemList is one setting row, and
 * indices in hiddenPositions are kept out of view. Every position-taking method first shifts the
 * visible position past hidden entries to the underlying index. That index decides the row layout,
 * with checkbox rows at 3 and 6 and caption-and-content rows elsewhere, and it also decides how
 * getView turns the row's Content or Checked value into text. Callers swap data in through update
 * and must refresh the list themselves.
 */
package tw.nortadex.superalarm;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingListAdapter extends BaseAdapter {
	// 用來隱藏某些選項之用
	protected ArrayList<Integer> hiddenPositions = new ArrayList<Integer>();
	
	private LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<HashMap<String, Object>> itemList;
	private int resource, resource2;
	
	public SettingListAdapter(Context context, ArrayList<HashMap<String, Object>> itemList, int resource, int resource2) {
		this.context = context;
		this.itemList = itemList;
		this.resource = resource;
		this.resource2 = resource2;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Example: 10 items with hidden [3] give 9 visible rows.
		return itemList.size() - hiddenPositions.size();
	}
	
	// 根據position取得相對的HashMap
	@Override
	public HashMap<String, Object> getItem(int position) {
		// 把要隱藏的選項position取出來
		for(Integer hiddenPosition : hiddenPositions)
			if (hiddenPosition <= position)
				position++;
		
		// Example with hidden [3, 6]: visible 5 passes 3 and becomes 6, then passes 6 and becomes
		// 7, so the lookup lands on the first unhidden item at or after that point.
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 把要隱藏的選項position取出來
		for(Integer hiddenPosition : hiddenPositions)
			if (hiddenPosition <= position)
				position++;
		
		// Returns the underlying index rather than the visible one; getView switches on it to pick
		// which setting each case renders.
		return position;
	}

	// 0:txtCaption, txtContent
	// 1:txtCaption, chkSelect
	@Override
	public int getItemViewType(int position) {
		// 把要隱藏的選項position取出來
		for(Integer hiddenPosition : hiddenPositions)
			if (hiddenPosition <= position)
				position++;
		
		// The type must match the ViewHolder constructor getView uses, since a type 1 holder has
		// no txtContent and a type 0 holder no chkSelect.
		switch (position) {
			case 3: // 該天會不會響鈴
			case 6:
				return 1;
			default:
				return 0;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		int type = getItemViewType(position);  // 0 or 1
		
		if (convertView == null) {
			// 若是第一次執行, 則定義ViewHolder類別, 從XML檔解析出欲呈現的物件取得過來.
			switch (type) {
				case 0:
					convertView = layoutInflater.inflate(resource, parent, false);
					viewHolder = new ViewHolder((TextView)convertView.findViewById(R.id.txtCaption),
												(TextView)convertView.findViewById(R.id.txtContent));
					break;
				case 1:
					convertView = layoutInflater.inflate(resource2, parent, false);
					viewHolder = new ViewHolder((TextView)convertView.findViewById(R.id.txtCaption),
												(CheckBox)convertView.findViewById(R.id.chkSelect));
					break;
			}

			// The holder rides on the view's tag, and ListView hands back only recycled views of
			// the same type, so the cast in the else branch finds fields for this row's layout.
			convertView.setTag(viewHolder);
		} else { // 再次執行getView(), 把viewHolder(負責顯示)取出來	
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 取得itemList中的資訊
		HashMap<String, Object> itemInfo = getItem(position);
		
		// 放值到ListView中的Caption和Content裡
		if (itemInfo != null) {
			viewHolder.txtCaption.setText((String)itemInfo.get("Caption"));
			switch ((int)getItemId(position)) {
				case 0: // 聞鈴鐘名字
					viewHolder.txtContent.setText((String)itemInfo.get("Content"));
					break;
				case 1: // 鈴聲種類
					viewHolder.txtContent.setText(GlobalVariable.getContext().getResources().getStringArray(R.array.ringtoneTypes)[
					                              (Integer)itemInfo.get("Content")]);
					break;
				case 2: // 鈴聲, Content是uri型態, 不是string!
					String ringtone = "";
					// The check is on the Uri.EMPTY instance itself, which this row treats as a
					// silent alarm.
					if (itemInfo.get("Content") != Uri.EMPTY) {
						// getRingtone gives null for a sound that cannot be opened; the row is then
						// blank.
						Ringtone r = RingtoneManager.getRingtone(context, (Uri)itemInfo.get("Content"));
						if (r != null)
							ringtone = r.getTitle(context);
					} else
						ringtone = GlobalVariable.getContext().getString(R.string.silent);
					viewHolder.txtContent.setText(ringtone);
					break;
				case 3: // 該天會不會響鈴
					viewHolder.chkSelect.setChecked((Boolean)itemInfo.get("Checked"));
					break;
				case 4: // 關閉方式
					viewHolder.txtContent.setText(GlobalVariable.getContext().getResources().getStringArray(R.array.dismissType)[
												  (Integer)itemInfo.get("Content")]);
					break;
				case 5: // 難易度
					viewHolder.txtContent.setText(GlobalVariable.getContext().getResources().getStringArray(R.array.difficulty)[
					                              (Integer)itemInfo.get("Content")]);
					break;
				case 6:
					viewHolder.chkSelect.setChecked((Boolean)itemInfo.get("Checked"));
					break;
				case 7: // 使用者選擇的題型
					String s = "Arithmetic, ";
					int data = (Integer)itemInfo.get("Content");
					// 3 means both question-type bits are set, shown as allType.
					if (data == (int)Math.pow(2, GlobalVariable.EXTERNAL_PROBLEM_TYPE_COUNT) - 1)
						viewHolder.txtContent.setText(GlobalVariable.getContext().getString(R.string.allType));
					else {
						// Content is a bit mask: each set bit i appends the ith mathType name
						// after the fixed Arithmetic entry, and the substring drops the trailing
						// separator. Example: mask 0 yields Arithmetic, and only bit 1 set yields
						// Arithmetic followed by mathType[1].
						for (int i=0; i<GlobalVariable.EXTERNAL_PROBLEM_TYPE_COUNT; i++)
							if ((data & (int)Math.pow(2, i)) == (int)Math.pow(2, i))
								s += GlobalVariable.getContext().getResources().getStringArray(R.array.mathType)[i] + ", ";
						viewHolder.txtContent.setText(s.substring(0, s.length()-2));
					}
					break;
				case 8: // 鈴聲復原時間
				case 9: // 再睡一次時間
					int id = 0;
					data = (Integer)itemInfo.get("Content");
					// Content holds a duration value, not an index, so its position in
					// normalDuration selects the label; a value missing from the table leaves id
					// at 0 and shows the first label.
					for (int i=0; i<GlobalVariable.normalDuration.length; i++)
						if (data == GlobalVariable.normalDuration[i]) {
							id = i;
							break;
						}
					viewHolder.txtContent.setText(GlobalVariable.getContext().getResources().getStringArray(R.array.normalDuration)[id]);
					break;
				default:
					break;
			}
		}
		
		return convertView;
	}
	
	// 更新itemList
	public void update(ArrayList<HashMap<String, Object>> data) {
		// Replaces the backing list without notifyDataSetChanged, so rows change only once the
		// caller refreshes; hiddenPositions is kept as is.
		itemList = data;
	}
	
	// 用來顯示在ListView中
	private class ViewHolder {
		TextView txtCaption, txtContent;
		CheckBox chkSelect;
		
		public ViewHolder(TextView txtCaption, TextView txtContent) {
			this.txtCaption = txtCaption;
			this.txtContent = txtContent;
		}
		
		public ViewHolder(TextView txtCaption, CheckBox chkSelect) {
			this.txtCaption = txtCaption;
			this.chkSelect = chkSelect;
		}
	}
	
}
