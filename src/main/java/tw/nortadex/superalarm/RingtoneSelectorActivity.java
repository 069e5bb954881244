/*
 * Shows ringtones passed in by the launching intent, plays each one once when its row is tapped,
 * moves the radio mark to that row, and returns its Uri as a string when OK is pressed. The click
 * handler, the adapter and btnOk_Click all read the same ringtoneList maps, whose Title, Duration
 * and Checked keys fill the row views and whose Uri key drives both playback and the result. The
 * single MediaPlayer is released before each new sound and again in onDestroy.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// 提供手動選擇單一鈴聲的Activity
public class RingtoneSelectorActivity extends Activity {
	public static RingtoneSelectorActivity instance;
	private MediaPlayer mediaPlayer;
	private ArrayList<HashMap<String, Object>> ringtoneList;
	/**
	 * Index of the last tapped row; -1 means nothing was chosen, and btnOk_Click then returns no
	 * Uri.
	 */
	private int selection = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(GlobalVariable.theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringtone_selector);
		instance = this;
		
		// 從intent取得鈴聲列表
		ringtoneList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("RingtoneList");
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, ringtoneList, R.layout.list_item_ringtone, 
				new String[] {"Title", "Duration", "Checked"}, new int[] { R.id.txtTitle, R.id.txtDuration, R.id.radSelect});		
		ListView lstRingtoneSelector = (ListView) findViewById(R.id.lstRingtoneSelector);
		lstRingtoneSelector.setAdapter(simpleAdapter);
		lstRingtoneSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RadioButton radSelect = (RadioButton) findViewById(R.id.radSelect);
				
				// 釋放前一個選擇的鈴聲
				if (mediaPlayer != null) {
					// Releasing the old player first keeps only one player alive, so rows tapped
					// in turn do not play over each other.
					mediaPlayer.reset();
					mediaPlayer.release();
				}
				
				// 播放新選擇的鈴聲
				mediaPlayer = MediaPlayer.create(RingtoneSelectorActivity.this,
						(Uri)ringtoneList.get(position).get("Uri"));
				if (mediaPlayer != null) {
					mediaPlayer.setLooping(false);
					mediaPlayer.start();
				}
				// The row counts as chosen even when create returned null and nothing played.
				selection = position;
				
				// 將前一個選擇取消，然後勾選現在的選項
				for (int i=0; i<ringtoneList.size(); i++)
					ringtoneList.get(i).put("Checked", false);
				ringtoneList.get(selection).put("Checked", true);
				// Re-binds every row so the radio buttons follow the Checked values just set.
				simpleAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
		}
    }

	// 確定鍵事件
	public void btnOk_Click(View v) {
		// With no row chosen the activity finishes without setResult, so the caller gets the
		// default cancelled result.
		if (selection != -1) {
			// 將選擇的鈴聲網址放進intent然後回傳
			Intent intent = getIntent();
			intent.putExtra("Uri", ringtoneList.get(selection).get("Uri").toString());
			Log.d("RingtoneSelector", ringtoneList.get(selection).get("Uri").toString());
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	// 取消鍵事件
	public void btnCancel_Click(View v) {
		finish();
	}
}
