// Stand-in for the game SDK's ad page: it shows nothing; after a stop, the next resume closes the empty page.
package com.baidu.gamesdk;

import android.app.Activity;

public class ActivityAdPage {//{{{

	public interface Listener {
		void onClose();
	}

	private final Listener mListener;
	private boolean mStopped;
	public String mLastCall;

	public ActivityAdPage(Activity activity, Listener listener) {
		mListener = listener;
	}

	public void onResume() {
		mLastCall = "onResume";
		if (mStopped) {
			mStopped = false;
			mListener.onClose();
		}
	}

	public void onPause() {
		mLastCall = "onPause";
	}

	public void onStop() {
		mLastCall = "onStop";
		mStopped = true;
	}

	public void onDestroy() {
		mLastCall = "onDestroy";
	}

}//}}}
