/*
 * Loads user preferences once at process start into static fields that other classes read: the
 * theme, maxVolume, fadeDuration, and the application context returned by getContext.
 */
package tw.nortadex.superalarm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class GlobalVariable extends Application {
	public static int theme;

	/**
	 * Counts the non-arithmetic problem types; AlarmMathActivity draws types 0 to 2^(count - 1)
	 * and tests one mathType bit per extra type.
	 */
	public static final int EXTERNAL_PROBLEM_TYPE_COUNT = 2;
	public static final int[] normalDuration = { 0, 1, 3, 5, 10, 15, 30, 60,
			180, 300, 600, 900, 1800, 3600 };

	private static int[] themeList = { R.style.ThemeCat, R.style.ThemeOrange,
			R.style.ThemeNight };

	public static int fadeDuration, maxVolume;

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences settings = getSharedPreferences("UserSetting", MODE_PRIVATE);
		theme = settings.getInt("theme", R.style.ThemeCat);

		boolean themeValidity = false;

		// A stored theme that is not in themeList falls back to ThemeCat, so setTheme always
		// receives a listed style.
		for (int item : themeList) {
			if (theme == item) {
				themeValidity = true;
			}
		}

		if (!themeValidity) {
			theme = R.style.ThemeCat;
		}

		maxVolume = settings.getInt("maxVolume", 100);
		fadeDuration = settings.getInt("fadeDuration", 0);

		mContext = this;
	}

	public static Context getContext() {
		return mContext;
	}
}
