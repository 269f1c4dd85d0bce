// Stand-in for the Cocos2d-x engine's helper: its storage, paths and exit, and Java stand-ins for the natives
// that keep what the engine was told.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.SharedPreferences;

public class Cocos2dxHelper {//{{{

	private static Activity sActivity;

	/** The engine's last login (token, uid, uid), and how often it was sent back to login. */
	public static String[] sLoginResult;
	public static int sReturnsToLogin;

	public static void init(Activity activity) {
		sActivity = activity;
		sLoginResult = null;
		sReturnsToLogin = 0;
	}

	private static SharedPreferences prefs() {
		return sActivity.getSharedPreferences("Cocos2dxPrefsFile", 0);
	}

	public static void setIntegerForKey(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static int getIntegerForKey(String key, int defaultValue) {
		return prefs().getInt(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static String getStringForKey(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static String getCocos2dxWritablePath() {
		return sActivity.getFilesDir().getAbsolutePath();
	}

	public static String getCocos2dxPackageName() {
		return sActivity.getApplicationInfo().packageName;
	}

	public static void exitGame() {
		sActivity.finish();
	}

	public static void nativeOnLoginResultCallback(String token, String uid, String uid2) {
		sLoginResult = new String[] { token, uid, uid2 };
	}

	public static void nativeReturnToLogin() {
		sReturnsToLogin++;
	}

}//}}}
