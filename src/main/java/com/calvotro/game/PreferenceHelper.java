package com.calvotro.game;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's own settings from its default shared preferences.
 */
public class PreferenceHelper {//{{{

	@SuppressWarnings("deprecation")
	public static int getIntValue(Context context, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}

}//}}}
