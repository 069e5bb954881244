/*
 * Dismisses an alarm when the user touches a target area of a picture. The alarm message and touch
 * hint fill the text views. Each touch on imgPic looks up the same coordinates in imgMap's
 * rendered pixels, and a press landing on a pure blue pixel ends the activity with RESULT_OK.
 */
package tw.nortadex.superalarm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class AlarmTouchActivity extends Activity {

	private ImageView imgPic, imgMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated; the window flags show this screen over the
		// lock screen and keep the display on.
		setTheme(GlobalVariable.theme);
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		@SuppressWarnings("unchecked")
		HashMap<String, Object> setting = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("Setting");

		setContentView(R.layout.activity_alarm_touch);

		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		txtMsg.setText((String) setting.get("Msg"));

		TextView txtHint = (TextView) findViewById(R.id.txtHint);
		txtHint.setText(getString(R.string.touchHint));

		imgPic = (ImageView) findViewById(R.id.imgPic);
		imgMap = (ImageView) findViewById(R.id.imgMap);

		imgPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		imgPic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// the hidden map image marks the target area in blue
				imgMap.setDrawingCacheEnabled(true);
				// Copies the cached drawing before the cache is switched off; this runs for every
				// event, though only ACTION_DOWN is checked.
				Bitmap hotspots = Bitmap.createBitmap(imgMap.getDrawingCache());
				imgMap.setDrawingCacheEnabled(false);

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The coordinates are relative to imgPic but read from imgMap's bitmap, so the
					// two images must share size and position. Only exact Color.BLUE matches; any
					// other shade misses.
					if (hotspots.getPixel((int) event.getX(), (int) event.getY()) == Color.BLUE) {
						setResult(RESULT_OK);
						finish();
					}
				}
				// Returning true consumes every event, so imgPic keeps receiving the rest of the
				// gesture.
				return true;
			}
		});
	}
}
