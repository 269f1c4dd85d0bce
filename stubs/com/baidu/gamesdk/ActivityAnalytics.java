// Stand-in for the game SDK's analytics: it sends nothing, and keeps the last lifecycle call it got.
package com.baidu.gamesdk;

import android.app.Activity;

public class ActivityAnalytics {//{{{

	public String mLastCall;

	public ActivityAnalytics(Activity activity) {
	}

	public void onResume() {
		mLastCall = "onResume";
	}

	public void onPause() {
		mLastCall = "onPause";
	}

}//}}}
