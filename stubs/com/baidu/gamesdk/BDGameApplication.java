// Stand-in for the game SDK's Application base class: each start of the app starts the SDK afresh.
package com.baidu.gamesdk;

import android.app.Application;

public class BDGameApplication extends Application {//{{{

	@Override
	public void onCreate() {
		super.onCreate();
		BDGameSDK.loginResult = 0;
		BDGameSDK.payResult = -31;
		BDGameSDK.sOrder = null;
		BDGameSDK.logout();
	}

}//}}}
