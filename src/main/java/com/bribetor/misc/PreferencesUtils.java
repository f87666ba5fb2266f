package com.bribetor.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.bribetor.bestwifi.Constants;

/**
 * Reads and writes the app's settings, all in the one preferences file, so every screen, the
 * service, the widget and the boot receiver see what the config screen saved.
 */
public class PreferencesUtils {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean loadPreference(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static int loadPreference(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static String loadPreference(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void savePreference(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static void savePreference(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static void savePreference(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}
}
