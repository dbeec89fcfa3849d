/*
 * Loads user preferences once, in the constructor, from the private "settings" SharedPreferences
 * into package-visible fields. If any read throws, for example when a key holds a different type,
 * the catch assigns every field the same defaults used for missing keys. A partly read set is
 * therefore never kept. changed ends false, and nothing here writes preferences back.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

public final class Settings {
	boolean changed = false;
	Settings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		try {
			lockInterval = prefs.getInt("lock-interval", 1);
			upperLimit = prefs.getInt("upper-limit", 1);
			fuzzyBuffer = prefs.getInt("fuzzy-buffer", 0);
			searchMode = prefs.getInt("search-mode", 2);
			hotKey = prefs.getInt("hot-key", 1);
			autoPause = prefs.getBoolean("auto-pause", false);
			enableFloat = prefs.getBoolean("enable-float-value", true);
			backgroundColor = prefs.getInt("background-color", context.getResources().getColor(R.color.background_dark));
			floatWindow = prefs.getBoolean("float-window", true);
		} catch (Throwable t) {
			lockInterval = 1;
			upperLimit = 1;
			fuzzyBuffer = 0;
			searchMode = 2;
			hotKey = 1;
			autoPause = false;
			enableFloat = true;
			backgroundColor = context.getResources().getColor(R.color.background_dark);
			floatWindow = true;
		}
		// changed ends false after construction, whichever path ran.
		changed = false;
	}

	// Android key codes selectable as hot key; hotKey is a 1-based index into this table
	private final int[] hotKeyCodes = new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
			KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_A,
			KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0,
			KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_BACK};

	public final int getHotKeyCode() {
		// Any hotKey outside 1..length, including 0, gives 0. For example, hotKey 2 returns the
		// second code, KEYCODE_VOLUME_DOWN.
		return ((hotKey <= 0 || hotKey > hotKeyCodes.length) ? 0 : hotKeyCodes[hotKey - 1]);
	}

	/**
	 * Values are kept as stored, with no range checks; hotKey is bounded only when getHotKeyCode
	 * reads it.
	 */
	int lockInterval;
	int upperLimit;
	int fuzzyBuffer;
	int searchMode;
	int hotKey;
	boolean autoPause;
	boolean enableFloat;
	int backgroundColor;
	boolean floatWindow;
}
