/*
 * Feeds the settings rows to a ListView while letting some row indices be hidden. Every
 * position-based method converts the visible position into a row index by skipping entries in
 * hiddenPositions, and getCount shrinks by the number hidden. getView reuses recycled rows through
 * a ViewHolder kept in the view tag and formats the Content value by row index.
 */
package tw.nortadex.superalarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainSettingListAdapter extends BaseAdapter {

    /**
     * Row indices left out of the list. This class and MainSettingActivity's click handler both
     * need them in ascending order for the position mapping to land on visible rows.
     */
    protected ArrayList<Integer> hiddenPositions = new ArrayList<>();
    private Context context;
    private ArrayList<HashMap<String, Object>> itemList;
    private int resource;
    private int resource2;
    private LayoutInflater layoutInflater;

    public MainSettingListAdapter(Context context, ArrayList<HashMap<String, Object>> itemList, int resource, int resource2) {
        this.context = context;
        this.itemList = itemList;
        this.resource = resource;
        this.resource2 = resource2;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        int newPosition = position;  // 如果第0項被隱藏，新position會+1

        for (Integer i : hiddenPositions) {
            if (i <= newPosition)
                newPosition += 1;
        }
        return itemList.get(newPosition);
    }

    /**
     * Returns the underlying row index rather than the position, and getView uses it to choose how
     * Content is formatted.
     */
    @Override
    public long getItemId(int position) {
        int newPosition = position;  // 如果第0項被隱藏，新position會+1

        for (Integer i : hiddenPositions) {
            if (i <= newPosition)
                newPosition += 1;
        }
        return newPosition;
    }

    /**
     * Every index yields type 0, which stays below getViewTypeCount's 1 as BaseAdapter requires,
     * so each row uses the caption-and-content layout.
     */
    @Override
    public int getItemViewType(int position) {
        int newPosition = position;  // 如果第0項被隱藏，新position會+1

        for (Integer i : hiddenPositions) {
            if (i <= newPosition)
                newPosition += 1;
        }
        switch (newPosition) {
            case 0:
            case 1:
            case 2:
                return 0;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Assumes every hidden index is a real row; three rows with one hidden give a count of 2.
     */
    @Override
    public int getCount() {
        return itemList.size() - hiddenPositions.size();
    }


    /**
     * Caches a row's child views in the view tag so a recycled row skips findViewById. Each
     * constructor fills only the fields its layout has.
     */
    private class ViewHolder {
        TextView txtCaption;
        TextView txtContent;
        CheckBox chkSelect;

        public ViewHolder(TextView tv_caption, TextView tv_content) {
            txtCaption = tv_caption;
            txtContent = tv_content;
        }

        public ViewHolder(TextView tv_caption, CheckBox chk_select) {
            txtCaption = tv_caption;
            chkSelect = chk_select;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {    // 設定ListView元件的內容
        ViewHolder viewHolder = null;
        int viewType = getItemViewType(position);
        if (convertView == null) {
            switch (viewType) {
                case 0:
                    convertView = layoutInflater.inflate(resource, parent, false);
                    viewHolder = new ViewHolder((TextView) convertView.findViewById(R.id.txtCaption),
                            (TextView) convertView.findViewById(R.id.txtContent));
                    break;
                case 1:
                    convertView = layoutInflater.inflate(resource2, parent, false);
                    viewHolder = new ViewHolder((TextView) convertView.findViewById(R.id.txtCaption),
                            (CheckBox) convertView.findViewById(R.id.chkSelect));
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, Object> itemInfo = getItem(position);
        // 設定顯示文字
        if (itemInfo != null) {
            viewHolder.txtCaption.setText((String) itemInfo.get("Caption"));
            // Chooses formatting by row index. Row 0 shows its string; row 1 converts milliseconds
            // to whole seconds plus the unit, so 5000 becomes "5" and the second string; row 2
            // prints the number as is.
            switch ((int) getItemId(position)) {
                case 0:
                    viewHolder.txtContent.setText((String) itemInfo.get("Content"));
                    break;
                case 1:  // 淡入秒數
                    viewHolder.txtContent.setText((int) itemInfo.get("Content") / 1000 + " " + GlobalVariable.getContext().getResources().getString(R.string.second));
                    break;
                case 2:  // 最高音量
                    viewHolder.txtContent.setText((itemInfo.get("Content")).toString());
                    break;
            }

        }

        return convertView;
    }


    /**
     * Only replaces the list reference; the caller must call notifyDataSetChanged afterwards for
     * the ListView to redraw.
     */
    public void update(ArrayList<HashMap<String, Object>> itemList) {
        this.itemList = itemList;
    }

}  // end of class MainSettingListAdapter
