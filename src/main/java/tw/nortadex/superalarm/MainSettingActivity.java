/*
 * Shows three app settings (theme, fade-in duration and maximum volume) in a ListView and edits
 * them through dialogs. Each row is a map built by updateSettingList. A tap maps the visible
 * position back to a row index and opens the matching dialog; on confirmation, the new value goes
 * both to its static field in GlobalVariable and to the UserSetting SharedPreferences. After a
 * change the list is rebuilt to show the new value, but a theme change restarts the launch
 * activity instead. Row order is shared by updateSettingList, the click switch and the adapter's
 * getView.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainSettingActivity extends Activity {

    /**
     * Set to the latest created activity in onCreate and never cleared in this class.
     */
    public static MainSettingActivity instance;
    private ArrayList<HashMap<String, Object>> settingList;
    private MainSettingListAdapter settingListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the views are inflated with the
        // chosen theme.
        setTheme(GlobalVariable.theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_setting);
        instance = this;

        ListView lstSetting = (ListView) findViewById(R.id.lstSetting);

        // 設定LisTView
        updateSettingList();
        settingListAdapter = new MainSettingListAdapter(
                this,
                settingList,
                R.layout.list_item_setting,
                R.layout.list_item_setting_checkbox);
        lstSetting.setAdapter(settingListAdapter);

        lstSetting.setOnItemClickListener(lstSetting_ItemClick);
    }

    protected AdapterView.OnItemClickListener lstSetting_ItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Translates the visible position into a settingList index the same way the adapter
            // does: each hidden index at or below the running value pushes it up by one. For
            // example, hidden [0] turns a tap on 0 into 1. This holds only if hiddenPositions is
            // in ascending order.
            int newPosition = position;  // 如果第0項被隱藏，新position會+1

            for (Integer i : settingListAdapter.hiddenPositions) {
                if (i <= newPosition)
                    newPosition++;
            }
            // The keys written below mirror the values put in GlobalVariable.
            final SharedPreferences settings = getSharedPreferences("UserSetting", MODE_PRIVATE);

            switch(newPosition) {
                case 0:  // 主題
                    (new AlertDialog.Builder(MainSettingActivity.this))
                        .setTitle(getString(R.string.themeSelect))
                        .setItems(getResources().getStringArray(R.array.themes),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // which is the index picked in R.array.themes. A value
                                          // beyond 2 stores nothing but still restarts.
                                          switch (which) {
                                              case 0:
                                                  GlobalVariable.theme = R.style.ThemeOrange;
                                                  settings.edit().putInt("theme", R.style.ThemeOrange).apply();
                                                  break;
                                              case 1:
                                                  GlobalVariable.theme = R.style.ThemeCat;
                                                  settings.edit().putInt("theme", R.style.ThemeCat).apply();
                                                  break;
                                              case 2:
                                                  GlobalVariable.theme = R.style.ThemeNight;
                                                  settings.edit().putInt("theme", R.style.ThemeNight).apply();
                                                  break;
                                          }

                                          // Relaunches the app's launch activity with
                                          // FLAG_ACTIVITY_CLEAR_TOP so screens are created again
                                          // and pick up GlobalVariable.theme.
                                          Intent i = getBaseContext().getPackageManager()
                                                  .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                          startActivity(i);

                                      }
                                  }).show();
                    break;
                case 1:  // 淡入秒數
                    LayoutInflater inflater = LayoutInflater.from(MainSettingActivity.this);
                    View numPickerView = inflater.inflate(R.layout.dialog_number_picker, null);
                    final NumberPicker numPicker = (NumberPicker) numPickerView.findViewById(R.id.numPicker);
                    // The range is 0 to 60 seconds while the stored value is in milliseconds.
                    // Division truncates, so 2500 ms would show as 2.
                    numPicker.setMaxValue(60);
                    numPicker.setMinValue(0);
                    numPicker.setValue(GlobalVariable.fadeDuration/1000);  // 把ms轉成s
                    // Keeps the picker's inner edit field from taking focus, so values are picked
                    // by scrolling instead of typing.
                    numPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    TextView txtUnit = (TextView) numPickerView.findViewById(R.id.txtUnit);
                    txtUnit.setText(getString(R.string.second));
                    (new AlertDialog.Builder(MainSettingActivity.this))
                        .setTitle(GlobalVariable.getContext().getString(R.string.fadeDuration))
                        .setView(numPickerView)
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(GlobalVariable.getContext().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saved as milliseconds, so a pick of 5 becomes 5000.
                                        // updateSettingList then rebuilds the rows so the list
                                        // shows the new value.
                                        GlobalVariable.fadeDuration = numPicker.getValue() * 1000;  // s轉換為ms
                                        settings.edit().putInt("fadeDuration", GlobalVariable.fadeDuration).apply();

                                        updateSettingList();
                                    }
                                }).show();
                    break;
                case 2:  // 最高音量
                    // inflater, numPickerView and txtUnit were declared in case 1; switch cases
                    // share one scope, so they are only reassigned here.
                    inflater = LayoutInflater.from(MainSettingActivity.this);
                    numPickerView = inflater.inflate(R.layout.dialog_number_picker, null);
                    final NumberPicker numPicker2 = (NumberPicker) numPickerView.findViewById(R.id.numPicker);
                    // Volume is picked from 0 to 100 and has no unit, so the unit label is hidden
                    // below.
                    numPicker2.setMaxValue(100);
                    numPicker2.setMinValue(0);
                    numPicker2.setValue(GlobalVariable.maxVolume);
                    numPicker2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    txtUnit = (TextView) numPickerView.findViewById(R.id.txtUnit);
                    txtUnit.setVisibility(View.GONE);
                    (new AlertDialog.Builder(MainSettingActivity.this))
                        .setTitle(GlobalVariable.getContext().getString(R.string.maxVolume))
                        .setView(numPickerView)
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(GlobalVariable.getContext().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stored as the raw picker value with no conversion, then
                                        // the list is rebuilt to show it.
                                        GlobalVariable.maxVolume = numPicker2.getValue();
                                        settings.edit().putInt("maxVolume", GlobalVariable.maxVolume).apply();

                                        updateSettingList();
                                    }
                                }).show();
                    break;
            }
        }
    };

    /**
     * Builds a fresh list of three rows in fixed order. Content is a string for the theme row but
     * an Integer for the other two, which matches the adapter's per-index casts.
     */
    private void updateSettingList() {
        settingList = new ArrayList<>();
        HashMap<String, Object> hashMap;

        hashMap = new HashMap<>();
        hashMap.put("Caption", getString(R.string.themeCaption));
        hashMap.put("Content", getString(R.string.themeContent));
        settingList.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("Caption", getString(R.string.fadeDuration));
        hashMap.put("Content", GlobalVariable.fadeDuration);
        settingList.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("Caption", getString(R.string.maxVolume));
        hashMap.put("Content", GlobalVariable.maxVolume);
        settingList.add(hashMap);


        // 使用此方式可更新ListView的內容
        try {
            // update swaps the adapter's list reference and notifyDataSetChanged makes the
            // ListView redraw from it. Both are needed because the adapter keeps its own
            // reference.
            settingListAdapter.update(settingList);
            settingListAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

}
