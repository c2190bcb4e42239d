package com.torvario.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the signed-in user's copy of their profile, in one preferences file.
 * A missing key reads as "", false or 0.
 */
public class SharedPreferenceWriter {

	private static final String PREFS_NAME = "hair_app_prefs";

	private SharedPreferences prefs;

	private SharedPreferenceWriter(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferenceWriter getInstance(Context context) {
		return new SharedPreferenceWriter(context);
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}

	// A null value removes the key, so it reads as "" again.
	public void writeStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void writeBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void writeIntValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void writeLongValue(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void clearPreferenceValues() {
		prefs.edit().clear().commit();
	}
}
