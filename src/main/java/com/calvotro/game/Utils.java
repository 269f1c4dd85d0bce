/*
 * Maps the stored ORIENTATION preference to an SDK orientation: 1 gives PORTRAIT, while 0 (the
 * default passed in) or any other value gives LANDSCAPE.
 */
package com.calvotro.game;

import android.content.Context;

import com.baidu.gamesdk.BDGameSDKSetting.Orientation;

public class Utils {
	public static Orientation getOrientation(Context context) {

		int intValue = PreferenceHelper.getIntValue(context, "ORIENTATION", 0);
		Orientation orientation = Orientation.LANDSCAPE;
		switch (intValue) {
			case 0:
				orientation = Orientation.LANDSCAPE;
				break;
			case 1:
				orientation = Orientation.PORTRAIT;
				break;
		}

		return orientation;

	}

}
