/*
 * Robolectric tests that start the launcher activity named in the manifest and drive it as the
 * engine and SDK would. They cover engine keys on launch, lifecycle forwarding, the web panel, the
 * back key and exit dialog, and the update check and APK download against a local HttpServer. They
 * also cover orientation from preferences and login, account change, session loss, pay and logout
 * against the SDK stubs. Work posted to the main looper runs only when a test idles it, so tests
 * idle after each step or poll with idleUntil. The server's handler blocks on checkReturned, so no
 * update answer is sent until checkUpdateApp has returned.
 */
package com.calvotro.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting.Orientation;
import com.baidu.platformsdk.PayOrderInfo;
import com.qitian.mlgm.baidu.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Game1Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** Completed once checkUpdateApp has returned; the server answers 503 if that takes 2 s. */
	private final CompletableFuture<Boolean> checkReturned = new CompletableFuture<>();

	/** Starts the manifest's launcher activity as Android does, onCreate to onResume. */
	private ActivityController<? extends Activity> start() throws Exception {
		// Resolving MAIN/LAUNCHER in the app's own package finds whichever activity the manifest
		// names, rather than a fixed class.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		// setup() runs create, start, post-create, resume and visible in order, as a real launch
		// does.
		return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup();
	}

	private Game1 launch() throws Exception {
		// The cast fails if the manifest's launcher activity is not Game1.
		return (Game1) start().get();
	}

	/** Runs the UI thread's work until done holds, for work that other threads hand it. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; on timeout it returns quietly and leaves the
		// assertion after it to fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves /apk (with its length) and /chunked (none); anything else is a 404. */
	private String serve(byte[] apk) throws Exception {
		// Port 0 lets the system pick a free port; the returned base URL carries it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (String path : new String[] { "/apk", "/chunked" }) {
			server.createContext(path, exchange -> {
				// Waits up to 2 s for checkReturned. A timeout completes the shared future with
				// false, so this and every later request in the test get 503, and a check that
				// waited for its answer on the caller's thread fails.
				if (!checkReturned.completeOnTimeout(false, 2, TimeUnit.SECONDS).join()) {
					exchange.sendResponseHeaders(503, -1);
					exchange.close();
					return;
				}
				// A length of 0 makes HttpServer send the body chunked with no Content-Length, so
				// /chunked serves the same bytes while the client sees length -1.
				exchange.sendResponseHeaders(200, path.equals("/apk") ? apk.length : 0);
				exchange.getResponseBody().write(apk);
				exchange.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private static String message() {
		return shadowOf(getLatestAlertDialog()).getMessage().toString();
	}

	private static String title() {
		return shadowOf(getLatestAlertDialog()).getTitle().toString();
	}

	/** Checks for an update as the engine does, without holding the UI thread, until a dialog shows. */
	private void check(Game1 game, String url) throws InterruptedException {
		// Clearing the latest dialog makes the wait below see only a dialog that this check shows.
		ShadowDialog.reset();
		// The call must return before any HTTP answer; only then is checkReturned completed, which
		// releases the server.
		assertTrue(game.checkUpdateApp(1, 5, url));
		checkReturned.complete(true);
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
	}

	private static void press(int button) {
		// The click runs the button's listener at once; idle then runs whatever the listener
		// posted.
		getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void launch_setsEngineKeysFolderScreenAndSdk() throws Exception {
		Game1 game = launch();
		assertTrue(app instanceof GameApplication);
		assertEquals(41, Cocos2dxHelper.getIntegerForKey("resource_version_default", 0));
		assertEquals(4, Cocos2dxHelper.getIntegerForKey("client_version", 0));
		assertEquals("1.0.3", Cocos2dxHelper.getStringForKey("client_version_name", ""));
		assertTrue(new File(game.getFilesDir(), "com.qitian.mlgm.baidu").isDirectory());
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Set on launch; the exit test checks that confirming clears them again.
		assertNotNull(getStaticField(BDGameSDK.class, "sChangeAccountListener"));
		assertNotNull(getStaticField(BDGameSDK.class, "sSessionInvalidListener"));
		assertNotNull(getField(game, "mActivityAnalytics"));
	}

	@Test
	public void lifecycle_reachesAdPageAndAnalytics() throws Exception {
		ActivityController<? extends Activity> controller = start();
		// Read by reflection from private fields; both stubs record their last lifecycle call in
		// mLastCall.
		Object adPage = getField(controller.get(), "mActivityAdPage");
		Object analytics = getField(controller.get(), "mActivityAnalytics");
		controller.pause();
		assertEquals("onPause", getField(adPage, "mLastCall"));
		assertEquals("onPause", getField(analytics, "mLastCall"));
		controller.stop();
		assertEquals("onStop", getField(adPage, "mLastCall"));
		// No toast yet, so the toast checked after the restart comes from resuming.
		assertNull(getTextOfLatestToast());
		controller.restart().resume();
		assertEquals("onResume", getField(analytics, "mLastCall"));
		assertEquals("继续游戏", getTextOfLatestToast());
		controller.pause().stop().destroy();
		assertEquals("onDestroy", getField(adPage, "mLastCall"));
	}

	@Test
	public void webPanel_loadsLinksMovesThroughHistoryAndCloses() throws Exception {
		Game1 game = launch();
		// Removes any open panel, because the asserts below expect the new panel as child 1 of the
		// root.
		game.removeWebView();
		game.openWebView("http://127.0.0.1/a", 0, 0, 600, 400);
		idle();
		ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup panel = (ViewGroup) root.getChildAt(1);
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) panel.getLayoutParams();
		// A 600x400 request gives margins 100 and 50 and a 580x350 web view, so the layout is
		// worked out in Game1 and not copied from the arguments.
		assertEquals(Arrays.asList(100, 50), Arrays.asList(at.leftMargin, at.topMargin));
		WebView web = (WebView) panel.getChildAt(0);
		assertEquals(Arrays.asList(580, 350), Arrays.asList(web.getLayoutParams().width, web.getLayoutParams().height));
		assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
		// Pushed by hand so that the back and forward buttons have history entries to move
		// through.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/b");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
		// An http link loads in the panel, but a tel: link does not, so the last loaded URL stays
		// /b.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
		assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());

		// Buttons in order: back, forward, close.
		ViewGroup buttons = (ViewGroup) panel.getChildAt(1);
		buttons.getChildAt(0).performClick();
		assertEquals("http://127.0.0.1/a", web.getUrl());
		buttons.getChildAt(1).performClick();
		assertEquals("http://127.0.0.1/b", web.getUrl());
		buttons.getChildAt(2).performClick();
		// Closing removes the panel and leaves only the GL view.
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void backKey_exitDialogOnlyWithPanelOpen() throws Exception {
		Game1 game = launch();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// With no panel open, a back press finishes at once with no dialog; with a panel open,
		// onKeyDown asks first.
		assertNull(getLatestAlertDialog());
		assertTrue(game.isFinishing());

		game = launch();
		game.openWebView("http://127.0.0.1/a", 0, 0, 600, 400);
		idle();
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("确定要退出游戏吗？", message());
	}

	@Test
	public void exitDialog_cancelKeepsGameConfirmExits() throws Exception {
		Game1 game = launch();
		game.sdkExit();
		assertEquals(game.getString(R.string.app_name), title());
		assertEquals("确定要退出游戏吗？", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());

		game.sdkExit();
		// Neutral confirms the exit; the SDK is destroyed, which clears its listeners in the stub.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertNull(getStaticField(BDGameSDK.class, "sChangeAccountListener"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void updateCheck_noticeWithSizeOrErrorDialog() throws Exception {
		Game1 game = launch();
		// A 3 MiB body makes the notice read 3.00MB.
		String url = serve(new byte[3 * 1048576]);
		// With curVersion 4 no update is due: the call returns false and no dialog follows.
		assertFalse(game.checkUpdateApp(1, 4, url + "/apk"));
		idle();
		assertNull(ShadowDialog.getLatestDialog());

		check(game, url + "/apk");
		assertTrue(message(), message().contains("3.00MB"));
		// /chunked sends no length, so the size line is left out.
		check(game, url + "/chunked");
		assertFalse(message(), message().contains("MB"));

		// A 404 path and an unreachable port both end in the error dialog.
		for (String failing : new String[] { url + "/missing", "http://127.0.0.1:1/apk" }) {
			check(game, failing);
			assertEquals("更新错误", title());
		}
	}

	@Test
	public void updateDownload_savesApkAndStartsInstallOrTellsFailure() throws Exception {
		Game1 game = launch();
		byte[] apk = "APK bytes".getBytes();
		String url = serve(apk);
		check(game, url + "/apk");
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming starts the download, and the progress dialog shows at once.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Intent[] install = new Intent[1];
		// A one-element array lets the lambda hand back the intent it polled.
		idleUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent points at the saved file, which holds exactly the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Goes straight to the download, here against a 404, which ends in the failure toast and a
		// dismissed progress dialog.
		game.jumpToUpdateClient(url + "/missing");
		idleUntil(() -> getTextOfLatestToast() != null);
		assertEquals("下载失败，请检查网络后重试", getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void orientation_portraitOnlyForStoredOne() {
		// With nothing stored the result is LANDSCAPE; only a stored 1 gives PORTRAIT, so 0 and 7
		// fall back to landscape.
		assertEquals(Orientation.LANDSCAPE, Utils.getOrientation(app));
		for (int stored : new int[] { 1, 0, 7 }) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ORIENTATION", stored).commit();
			assertEquals(stored == 1 ? Orientation.PORTRAIT : Orientation.LANDSCAPE, Utils.getOrientation(app));
		}
	}

	private static void assertEngineGotLogin() {
		String uid = BDGameSDK.getLoginUid();
		assertNotNull(uid);
		// The engine is handed (token, uid, uid) from the SDK's current login.
		assertEquals(Arrays.asList(BDGameSDK.getLoginAccessToken(), uid, uid), Arrays.asList(Cocos2dxHelper.sLoginResult));
	}

	@Test
	public void login_handsAccountToEngineOrCancels() throws Exception {
		Game1 game = launch();
		game.sdkLogin();
		idle();
		assertEngineGotLogin();

		// Any nonzero loginResult makes the stub answer with a cancel, and the activity sends the
		// engine back to login once.
		BDGameSDK.loginResult = -20;
		game.sdkLogin();
		idle();
		assertEquals(1, Cocos2dxHelper.sReturnsToLogin);
		assertEquals("取消登录", getTextOfLatestToast());
	}

	@Test
	public void accountChange_newLoginOrBackToLogin() throws Exception {
		launch();
		// 0 signs in a new account and hands it to the engine, -21 returns to login, and -1 does
		// neither.
		BDGameSDK.changeAccount(0);
		idle();
		assertEngineGotLogin();
		BDGameSDK.changeAccount(-21);
		idle();
		assertEquals(1, Cocos2dxHelper.sReturnsToLogin);
		// Cleared so that a login sent in the -1 case would show up here.
		Cocos2dxHelper.sLoginResult = null;
		BDGameSDK.changeAccount(-1);
		idle();
		assertNull(Cocos2dxHelper.sLoginResult);
		assertEquals(1, Cocos2dxHelper.sReturnsToLogin);
	}

	@Test
	public void sessionInvalid_toastAndBackToLogin() throws Exception {
		launch();
		BDGameSDK.invalidateSession();
		idle();
		assertEquals("数据失效，请重新登陆", getTextOfLatestToast());
		assertEquals(1, Cocos2dxHelper.sReturnsToLogin);
	}

	@Test
	public void pay_sendsOrderAndToastsEachAnswer() throws Exception {
		Game1 game = launch();
		HashMap<String, String> payInfo = new HashMap<>();
		payInfo.put("roleID", "1001");
		payInfo.put("itemName", "60钻石");
		payInfo.put("amount", "6");
		payInfo.put("extInfo", "server1");
		// The stub's default payResult of -31 answers unpaid, so the first toast is a failure.
		game.sdkPayDialog2(payInfo);
		PayOrderInfo order = BDGameSDK.sOrder;
		// The serial is roleID, an underscore and 13 digits; amount 6 becomes 600 cents at ratio
		// 1.
		assertTrue(order.getCooperatorOrderSerial(), order.getCooperatorOrderSerial().matches("1001_\\d{13}"));
		assertEquals(Arrays.asList("60钻石", 600L, 1, "server1"),
				Arrays.asList(order.getProductName(), order.getTotalPriceCent(), order.getRatio(), order.getExtInfo()));
		assertTrue(getTextOfLatestToast().startsWith("支付失败："));

		String[] toasts = { "支付成功:已支付", "取消支付", "订单已经提交，支付结果未知" };
		// Each SDK answer has its own toast: 0 paid, -30 cancelled, -32 result unknown.
		int[] answers = { 0, -30, -32 };
		for (int i = 0; i < answers.length; i++) {
			BDGameSDK.payResult = answers[i];
			game.sdkPayDialog2(payInfo);
			assertEquals(toasts[i], getTextOfLatestToast());
		}
	}

	@Test
	public void logout_signsAccountOut() throws Exception {
		Game1 game = launch();
		game.sdkLogin();
		assertNotNull(BDGameSDK.getLoginUid());
		game.sdkLogout();
		assertNull(BDGameSDK.getLoginUid());
	}

	@Test
	public void loginTencent_logsOpenId() throws Exception {
		launch().sdkLoginTencent("openid-42");
		assertEquals("sdkLoginTencent -- openid-42", ShadowLog.getLogsForTag("game1").get(0).msg);
	}
}
