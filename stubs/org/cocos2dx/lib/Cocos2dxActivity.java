// Stand-in for the Cocos2d-x engine's activity: puts the GL view on a FrameLayout; there is no GL thread here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;

public abstract class Cocos2dxActivity extends Activity {//{{{

	protected FrameLayout mRootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		mRootLayout = new FrameLayout(this);
		mRootLayout.addView(new Cocos2dxGLSurfaceView(this));
		setContentView(mRootLayout);
	}

	/**
	 * Cocos2d-x queues this on the GL view's render thread; this stub runs it on the UI thread
	 * instead.
	 */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}

	// Called by the engine's native side.
	public abstract void openWebView(String url, int x, int y, int w, int h);
	public abstract void showNotification(String msg, int minutes, int isRepeat);
	public abstract void jumpToUpdateClient(String url);
	public abstract boolean checkUpdateApp(int minVersion, int curVersion, String url);
	public abstract void openWebSite(String url);
	public abstract void payResult(int cash, String orderSerial, String cpOrderSerial, String payTime, String extInfo);
	public abstract void sdkInit();
	public abstract void sdkUserCenter();
	public abstract void sdkLogin();
	public abstract void sdkLoginTencent(String openID);
	public abstract void sdkServerID(String serverID);
	public abstract void sdkPayDialog(String rate, String diamonds);
	public abstract void sdkPayDialog2(HashMap<String, String> payInfo);
	public abstract void sdkExit();
	public abstract void sdkLogout();

}//}}}
