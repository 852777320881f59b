/*
 * Stores three persistent values in one private SharedPreferences file: an agreement flag, a
 * first-run flag and a counter. initSp must run before any other method, because sp stays null
 * until then.
 */
package com.evrimex.libvivox.util;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * 文件存储
 * 
 * */
public final class SPUtil {
	private static final String SpName = "sp_zy_config";
	// 隐私协议
	private static final String PRIVACY_KEY = "privacy";
	// 首次游戏
	private static final String FIRST_KEY = "first_game";
	// 好评
	private static final String BETTER_KEY = "better_count";

	private static SharedPreferences sp;

	public static void initSp(Activity activity) {
		sp = activity.getSharedPreferences(SpName, Activity.MODE_PRIVATE);
	}

	public static boolean checkAgree() {
		return sp.getBoolean(PRIVACY_KEY, false);
	}

	public static void userOk() {
		sp.edit().putBoolean(PRIVACY_KEY, true).apply();
	}

	public static boolean checkFirst() {
		return sp.getBoolean(FIRST_KEY, true);
	}

	public static void entryGame() {
		sp.edit().putBoolean(FIRST_KEY, false).apply();
	}
	
	/**
	 * True while the stored count is below nRequestCount; e.g. with stored 2 and request 3 it
	 * returns true, and after one addRecCount it returns false.
	 */
	public static boolean checkRecommend(int nRequestCount) {
		return nRequestCount > sp.getInt(BETTER_KEY, 0);
	}
	
	public static void addRecCount() {
		int nRequestCount = sp.getInt(BETTER_KEY, 0);
		nRequestCount++;
		sp.edit().putInt(BETTER_KEY, nRequestCount).apply();
	}
}
