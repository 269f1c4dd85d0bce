/*
 * Hosts the Cocos2d-x game activity and links its native code to Android views, the BDGameSDK and
 * an app update check. onCreate seeds version keys and a writable resource folder, then calls
 * sdkInit, which registers login and session listeners and builds the analytics and ad-page
 * objects that the lifecycle callbacks forward to. Methods called from native code, such as
 * openWebView, jumpToUpdateClient and checkUpdateApp, move onto the UI thread for views and
 * dialogs, while SDK results go back to native code through runOnGLThread. An in-game web panel
 * lives in the view fields from openWebView until removeWebView clears them, and while it is open
 * the back key asks to quit instead of doing its default action.
 */
package com.calvotro.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;
import com.calvotro.game.update.UpdateManager;
import com.qitian.mlgm.baidu.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;

public class Game1 extends Cocos2dxActivity {//{{{

	/**
	 * Web panel views, set by openWebView and nulled by removeWebView; onKeyDown checks mWebLayout
	 * to tell whether the panel is open.
	 */
	private LinearLayout mWebLayout;
	private ImageButton mButtonBack;
	private ImageButton mButtonForward;
	private ImageButton mButtonClose;
	private WebView mWebView;
	private LinearLayout mBtnLayout;

	boolean auto = true;

	/**
	 * Loads the native library named game once, when the class is initialized, so it is in place
	 * before any native call from this activity.
	 */
	static
	{
		System.loadLibrary("game");
	}

	/**
	 * Built in sdkInit, which onCreate calls, so they exist before any lifecycle method below
	 * forwards to them.
	 */
	private ActivityAnalytics mActivityAnalytics;
	private ActivityAdPage mActivityAdPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// PluginWrapper gets this activity first and is then handed the GL view that the
		// superclass's onCreate set up.
		PluginWrapper.init(this);
		PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Writes default values into the Cocos2d-x key store each time the activity is created,
		// where native code can read them by these keys.
		Cocos2dxHelper.setIntegerForKey("resource_version_default", 41);
		Cocos2dxHelper.setIntegerForKey("client_version", 4);
		Cocos2dxHelper.setStringForKey("client_version_name", "1.0.3");

		String basePath = "";
		String resourcePath = "";
		try {
			// The resource folder is the writable path plus the package name and is created if it
			// is missing; any failure is only logged, so startup still reaches sdkInit.
			basePath = Cocos2dxHelper.getCocos2dxWritablePath();
			resourcePath = basePath + "/" + Cocos2dxHelper.getCocos2dxPackageName();

			File baseDirectory = new File(resourcePath);

			if( ! baseDirectory.exists())
			{
				baseDirectory.mkdirs();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		sdkInit();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is intercepted only while the web panel is open; it then shows the quit dialog and
		// consumes the event, and otherwise default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebLayout != null) {
			showExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad page receives resume, pause, stop and destroy, while analytics receives only
		// resume and pause.
		mActivityAdPage.onResume();
		mActivityAnalytics.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mActivityAdPage.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityAdPage.onPause();
		mActivityAnalytics.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityAdPage.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void openWebView(final String url, final int x, final int y, final int w, final int h) {

		// Views must be built on the UI thread, so the whole panel is created inside this
		// Runnable; the panel sits at fixed left and top margins of 100 and 50.
		Game1.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mRootLayout != null) {

					FrameLayout.LayoutParams layoutParams =
							new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					layoutParams.leftMargin = 100;
					layoutParams.topMargin = 50;

					// The panel is a vertical stack: the WebView on top, then a row of back,
					// forward and close buttons.
					mWebLayout = new LinearLayout(Game1.this);
					mWebLayout.setOrientation(LinearLayout.VERTICAL);
					mWebLayout.setLayoutParams(layoutParams);
					mWebLayout.setBackgroundResource(R.drawable.csly_bg);

					mWebView = new WebView(Game1.this);

					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.getSettings().setSupportZoom(true);
					mWebView.getSettings().setBuiltInZoomControls(true);

					mWebView.loadUrl(url);
					mWebView.requestFocus();
					// Returning true means this client handles every navigation itself, so
					// followed links load in this same WebView.
					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// "tel:" links are swallowed, everything else stays in this WebView
							if (url.indexOf("tel:") < 0) {
								view.loadUrl(url);
							}
							return true;
						}
					});

					// The WebView is w-20 wide and h-50 tall with 10 on each side; for w=500 and
					// h=400 it is 480 by 350.
					LinearLayout.LayoutParams webViewLayout =
							new LinearLayout.LayoutParams(w - 20, h - 50);

					webViewLayout.leftMargin = 10;
					webViewLayout.rightMargin = 10;
					webViewLayout.topMargin = 10;
					webViewLayout.bottomMargin = 10;

					mWebView.setLayoutParams(webViewLayout);

					mWebLayout.addView(mWebView);

					mBtnLayout = new LinearLayout(Game1.this);

					LinearLayout.LayoutParams btns_layout =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


					btns_layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

					btns_layout.bottomMargin = 10;

					mBtnLayout.setLayoutParams(btns_layout);

					mBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
					mBtnLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					mButtonBack = new ImageButton(Game1.this);

					mButtonBack.setImageResource(R.drawable.csly_btn1);

					LinearLayout.LayoutParams btn_back_layout =
							new LinearLayout.LayoutParams(80, 60);

					// Each button is 80 wide; back and forward each get a right margin of
					// (w-180)/4, so for w=500 each gap is 80.
					btn_back_layout.rightMargin = (w - 180) / 4;

					mButtonBack.setLayoutParams(btn_back_layout);

					mButtonBack.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View sender) {
							// Navigates only when history allows it; the null check covers a tap
							// that arrives after the panel was removed.
							if (mWebView != null && mWebView.canGoBack()) {
								mWebView.goBack();
							}
						}
					});


					mButtonForward = new ImageButton(Game1.this);

					mButtonForward.setImageResource(R.drawable.csly_btn2);

					LinearLayout.LayoutParams btn_forward_layout =
							new LinearLayout.LayoutParams(80, 60);

					btn_forward_layout.rightMargin = (w - 180) / 4;

					mButtonForward.setLayoutParams(btn_forward_layout);

					mButtonForward.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View sender) {
							if (mWebView != null && mWebView.canGoForward()) {
								mWebView.goForward();
							}
						}
					});


					mButtonClose = new ImageButton(Game1.this);

					mButtonClose.setImageResource(R.drawable.csly_btn3);

					LinearLayout.LayoutParams btn_close_layout =
							new LinearLayout.LayoutParams(80, 60);

					mButtonClose.setLayoutParams(btn_close_layout);

					mButtonClose.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View sender) {
							removeWebView();
						}
					});

					mBtnLayout.addView(mButtonBack);
					mBtnLayout.addView(mButtonForward);
					mBtnLayout.addView(mButtonClose);

					mWebLayout.addView(mBtnLayout);

					// Adding the panel to the root FrameLayout places it above the game view.
					mRootLayout.addView(mWebLayout);

				} else {
					Log.d("cocos2dx", "createWebview error! mRootLayout == null!");
				}
			}
		});
	}

	public void removeWebView() {
		// Detaches the panel from the root first, then removes each child, clears its drawing
		// cache and destroys the WebView, and finally nulls every field so onKeyDown stops
		// intercepting back; if no panel is open, a null field makes one of these calls throw, and
		// the catch only logs it.
		try {

			mRootLayout.removeView(mWebLayout);

			mWebLayout.destroyDrawingCache();
			mWebLayout.removeView(mWebView);
			mWebView.destroy();
			mWebLayout.removeView(mBtnLayout);
			mBtnLayout.destroyDrawingCache();
			mBtnLayout.removeView(mButtonBack);
			mButtonBack.destroyDrawingCache();
			mBtnLayout.removeView(mButtonForward);
			mButtonForward.destroyDrawingCache();
			mBtnLayout.removeView(mButtonClose);
			mButtonClose.destroyDrawingCache();

			mWebLayout = null;
			mWebView = null;
			mBtnLayout = null;
			mButtonBack = null;
			mButtonForward = null;
			mButtonClose = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a cancelable quit dialog; the negative button only lets it close, while the neutral
	 * one destroys the SDK and then ends the game through Cocos2dxHelper.
	 */
	public void showExit() {

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(true).setMessage("确定要退出游戏吗？").setTitle(getResources().getString(R.string.app_name));

		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		build.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				BDGameSDK.destroy();
				Cocos2dxHelper.exitGame();
				
			}
		});

		AlertDialog dialog = build.create();
		dialog.show();

	}

	@Override
	public void showNotification(String msg, int minutes, int isRepeat) {
	}

	@Override
	public void jumpToUpdateClient(final String url) {
		// Called from outside the UI thread, so the download dialog for url is shown through
		// runOnUiThread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UpdateManager updateManager = new UpdateManager(Game1.this, url);
				updateManager.showDownloadDialog();
			}
		});


	}

	@Override
	public boolean checkUpdateApp(int minVersion, int curVersion, final String url) {
		boolean res = false;

		try {

			PackageManager packageManager = getPackageManager();

			// Reads the installed versionCode; if the lookup fails, the exception is logged and
			// false is returned. With versionCode 3 and curVersion 4 it returns true and starts
			// the check; with 4 and 4 it returns false and does nothing.
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);

			int version = packInfo.versionCode;

			// Only the installed versionCode against curVersion decides; true is returned at once,
			// while url is fetched on a worker thread and the dialog appears later on the UI thread.
			if (version < curVersion) {

				res = true;

				if (Game1.this != null) {

					// The request runs on a new thread so it does not block the caller, and both
					// outcomes return to the UI thread through runOnUiThread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							HttpURLConnection conn = null;
							try {
								conn = (HttpURLConnection) new URL(url).openConnection();
								conn.connect();

								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									// getContentLength gives -1 when the server sends no length,
									// and that value is passed to UpdateManager unchanged.
									final int length = conn.getContentLength();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											UpdateManager updateManager =
													new UpdateManager(Game1.this, url, length);
											updateManager.showNoticeDialog();
										}
									});

									// Returning here skips the error dialog, while the finally
									// block still disconnects.
									return;
								}
							} catch (Exception e) {

								e.printStackTrace();

							} finally {
								if (conn != null) conn.disconnect();
							}

							// Reached on a non-200 response or on any exception, so both cases
							// show the same error dialog.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showError();
								}
							});

						}
					}).start();

				}


			}

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return res;
	}

	private void showError() {
		// The dialog cannot be cancelled and its only button kills the process, so the player
		// cannot close it and keep playing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新错误");
		builder.setMessage("您的网络连接异常或服务器维护中，请检查网络设置后重试。");
		builder.setCancelable(false);

		// 添加退出按钮
		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();

				android.os.Process.killProcess(android.os.Process.myPid());

				System.exit(0);
			}
		});

		Dialog errorDialog = builder.create();

		errorDialog.show();

	}

	@Override
	public void openWebSite(String url) {
	}

	@Override
	public void payResult(int cash, String orderSerial, String cpOrderSerial, String payTime,
			String extInfo) {
	}

	@Override
	public void sdkInit() {

		// Account changes from the SDK's floating window go to native code on the GL thread: 0
		// sends the new token and uid, -21 returns the game to login, and other codes are ignored.
		BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				switch (resultCode) {
					case 0:

						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// The login uid is passed as both the second and the third
								// argument.
								Cocos2dxHelper.nativeOnLoginResultCallback(BDGameSDK.getLoginAccessToken(), BDGameSDK.getLoginUid(), BDGameSDK.getLoginUid());
							}
						});

						break;

					case -21:

						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxHelper.nativeReturnToLogin();
							}
						});

						break;
				}

			}
		});

		// Only code 0 is handled: a toast is shown and native code returns to login.
		BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				switch (resultCode) {
					case 0:

						Toast.makeText(Game1.this, "数据失效，请重新登陆", Toast.LENGTH_LONG).show();

						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxHelper.nativeReturnToLogin();
							}
						});

						// 游戏逻辑需要回到登陆界面，重新登陆百度帐号
						break;
				}
			}
		});


		// onResume, onPause, onStop and onDestroy call these objects without null checks, so they
		// must be created here.
		mActivityAnalytics = new ActivityAnalytics(this);
		mActivityAdPage = new ActivityAdPage(this, new ActivityAdPage.Listener() {
			@Override
			public void onClose() {
				Toast.makeText(getApplicationContext(), "继续游戏", Toast.LENGTH_LONG).show();
			}
		});


	}

	@Override
	public void sdkUserCenter() {

	}

	@Override
	public void sdkLogin() {
		// The login result goes to native code on the GL thread; only 0 and -20 are handled, and a
		// cancel also shows a toast.
		BDGameSDK.login(new IResponse<Void>() {
			public void onResponse(int resultCode, String resultDesc, Void extraData) {
				Log.d("login", "this resultCode is " + resultCode);
				switch (resultCode) {
					case 0: //登陆成功
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxHelper.nativeOnLoginResultCallback(BDGameSDK.getLoginAccessToken(), BDGameSDK.getLoginUid(), BDGameSDK.getLoginUid());
							}
						});
						break;
					case -20: //登陆取消
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxHelper.nativeReturnToLogin();
							}
						});
						Toast.makeText(getApplicationContext(), "取消登录", Toast.LENGTH_LONG).show();
						break;
				}
			}
		});

	}

	@Override
	public void sdkLoginTencent(String openID) {

		Log.d("game1", "sdkLoginTencent -- " + openID);

	}

	@Override
	public void sdkServerID(String serverID) {

	}

	@Override
	public void sdkPayDialog(String rate, String diamonds) {

	}

	/**
	 * Reads roleID, itemName, amount and extInfo from the map. The order id is roleID plus an
	 * underscore plus the current millis, for example 1001_ followed by the time. amount is
	 * multiplied by 100 to give cents, so "6" becomes 600, and a missing or non-numeric amount
	 * makes parseInt throw out of this method. Ratio is fixed at 1.
	 */
	@SuppressWarnings("deprecation")
	private PayOrderInfo buildOrderInfo(HashMap<String, String> payInfo) {

		String cpOrderId =
				payInfo.get("roleID") + "_" + System.currentTimeMillis();
		String goodsName = payInfo.get("itemName");
		String totalAmount =
				Integer.toString(Integer.parseInt(payInfo.get("amount")) * 100);
		int ratio = 1;
		String extInfo = payInfo.get("extInfo");

		if (TextUtils.isEmpty(totalAmount)) {
			totalAmount = "0";
		}

		PayOrderInfo orderInfo = new PayOrderInfo();
		orderInfo.setCooperatorOrderSerial(cpOrderId);
		orderInfo.setProductName(goodsName);
		orderInfo.setTotalPriceCent(Long.parseLong(totalAmount));
		orderInfo.setRatio(ratio);
		orderInfo.setExtInfo(extInfo);
		return orderInfo;
	}

	@Override
	public void sdkPayDialog2(HashMap<String, String> payInfo) {
		final PayOrderInfo payOrderInfo = buildOrderInfo(payInfo);
		if (payOrderInfo == null) {
			Log.d("game1", "payOrderInfo == null");

		} else {
			// The result code chooses the toast text; any code other than 0, -30, -31 or -32 shows
			// an empty toast.
			BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {
				public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
					String resultStr = "";
					switch (resultCode) {
						case 0:
							resultStr = "支付成功:" + resultDesc;
							break;
						case -30:
							resultStr = "取消支付";
							break;
						case -31:
							resultStr = "支付失败：" + resultDesc;
							break;
						case -32:
							resultStr = "订单已经提交，支付结果未知";
							break;
					}
					Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_LONG).show();
				}
			});

		}
	}

	@Override
	public void sdkExit() {
		// Shows the same quit dialog that the back key opens.
		showExit();


	}

	@Override
	public void sdkLogout() {
		// Only logs out of the SDK; native code is not notified here.
		BDGameSDK.logout();
	}

}//}}}
