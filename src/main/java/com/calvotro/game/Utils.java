package com.calvotro.game;

import android.content.Context;

import com.baidu.gamesdk.BDGameSDKSetting.Orientation;

public class Utils {
	/**
	 * A stored 0, a missing value, or any unknown value gives landscape; 1 gives portrait.
	 */
	public static Orientation getOrientation(Context mContext) {

		int intValue = PreferenceHelper.getIntValue(mContext, "ORIENTATION", 0);
		Orientation mOrientation = Orientation.LANDSCAPE;
		switch (intValue) {
			case 0:
				mOrientation = Orientation.LANDSCAPE;
				break;
			case 1:
				mOrientation = Orientation.PORTRAIT;
				break;
		}

		return mOrientation;

	}

}
