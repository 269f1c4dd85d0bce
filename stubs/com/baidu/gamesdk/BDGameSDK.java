// Stand-in for the game SDK's sign-in and billing: a local account, and no payment service.
// Login answers 0 and pay answers unpaid (-31) unless a test's own call sets loginResult or payResult.
package com.baidu.gamesdk;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class BDGameSDK {//{{{

	public static int loginResult = 0;
	public static int payResult = -31;
	/** The last order that pay got. */
	public static PayOrderInfo sOrder;

	private static String sUid;
	private static String sToken;
	private static int sAccounts;
	private static IResponse<Void> sChangeAccountListener;
	private static IResponse<Void> sSessionInvalidListener;

	private static void signIn() {
		sUid = "local" + (++sAccounts);
		sToken = UUID.randomUUID().toString();
	}

	public static void login(IResponse<Void> response) {
		if (loginResult == 0) {
			signIn();
			response.onResponse(0, "登录成功", null);
		} else {
			response.onResponse(loginResult, "取消登录", null);
		}
	}

	public static void logout() {
		sUid = null;
		sToken = null;
	}

	public static String getLoginUid() {
		return sUid;
	}

	public static String getLoginAccessToken() {
		return sToken;
	}

	public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
		sChangeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sSessionInvalidListener = listener;
	}

	/** Raises the account-change event; 0 signs a new account in first. */
	public static void changeAccount(int resultCode) {
		if (resultCode == 0) {
			signIn();
		}
		sChangeAccountListener.onResponse(resultCode, "", null);
	}

	/** Raises the session-invalid event: the account is signed out. */
	public static void invalidateSession() {
		logout();
		sSessionInvalidListener.onResponse(0, "", null);
	}

	public static void pay(PayOrderInfo order, String notifyUrl, IResponse<PayOrderInfo> response) {
		sOrder = order;
		response.onResponse(payResult, payResult == 0 ? "已支付" : "未支付", order);
	}

	public static void destroy() {
		sChangeAccountListener = null;
		sSessionInvalidListener = null;
	}

}//}}}
