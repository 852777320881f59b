/*
 * Static helpers that hold the game Activity and Application and use them to read app info, load
 * classes by name through the Activity's class loader, call into Unity by reflection, and fetch
 * remote settings. setupGameActivity and setApplication must run first, because context access,
 * class lookup and field reads depend on those fields. getNewInfo fetches a URL on a new thread,
 * parses the JSON reply and reports to an IWebResult on that same thread.
 */
package com.evrimex.libvivox.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class Worker {
	// 获取context
	public static Context gameContext() {
		return mApplication.getApplicationContext();
	}
	
	// 获取游戏Activity
	public static Activity gameActivity() {
		return mGameActivity;
	}

	// 是否为横屏
	public static boolean isHorizontal(final Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	// 获取游戏名称
	public static String getGameName(final Activity context) {
		PackageInfo packageInfo = null;
		final Context appContext = context.getApplicationContext();
		try {
			final String packageName = context.getPackageName();
			packageInfo = appContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
		}
		// Falls back to a fixed label when the package lookup throws, since packageInfo then stays
		// null.
		return packageInfo != null ? (String) packageInfo.applicationInfo.loadLabel(appContext.getPackageManager()) : "样例工坊";
	}
	
	/**
	 * 得到当前进程名称
	 */
	@SuppressWarnings("deprecation")
	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches the running process list by pid and returns null if no entry matches.
		for (RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	public static boolean isMainProcess() {
		Context context = gameContext();
		ActivityManager activityManager = (ActivityManager) gameContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		// True only when a process named exactly as the package is in the foreground; a null
		// manager or process list gives false.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName()) &&
                    appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	private static Method mUnitySendMethod;
	public static void unitySendMessage(final String object, final String method, final String parms) {
		try {
			// The reflected method is looked up once and cached; if the class is absent, clazz is
			// null and the resulting exception is only logged.
			if (mUnitySendMethod == null) {
				Class<?> clazz = clazzForName("com.unity3d.player.UnityPlayer");
				mUnitySendMethod = clazz.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
			}
			mUnitySendMethod.invoke(null, object, method, parms);
		} catch (Exception e) {
			Logger.myException(e);
		}
	}
	
	public static FrameLayout getLayout(final String className, final String layoutName) {
		final Class<?> clazz = clazzForName(className);
		FrameLayout banner = null;
		try {
            final Field field = clazz.getDeclaredField(layoutName);
            field.setAccessible(true);
			// Reads the field from mGameActivity, so className must name a class that declares the
			// field and that the Activity is an instance of; any failure, including a null class,
			// yields null.
			banner = (FrameLayout) field.get(mGameActivity);
		} catch (Throwable ignored) {
		}
        return banner;
	}

	public static String format(String formatString, Object... args) {
		return String.format(Locale.getDefault(), formatString, args);
	}
	
	public static Class<?> clazzForName(String name) {
		Class<?> clazz = null;
		try {
			// Passing false loads the class without running its static initializers; a missing
			// class returns null, which callers must handle.
			clazz = Class.forName(name, false, mGameActivity.getClassLoader());
		} catch (ClassNotFoundException e) {
		}
		return clazz;
	}
	
	private static Object mAdConfig;
	// 获取新的更新
	public static void getNewInfo(final IWebResult result) {
		// The network work runs on a new thread, so both IWebResult callbacks are invoked off the
		// caller's thread.
		new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://api.example/patch_apkstate.php/?game=%s";
                url = Worker.format(url, gameContext().getPackageName());
                String message = getWeb(url);
                parseData(result, message);
            }
		}).start();
	}
	
	private static Activity mGameActivity;
	public static void setupGameActivity(Activity activity) {
		mGameActivity = activity;
	}
	
	// 程序句柄的
	private static Application mApplication;
	public static void setApplication(Application application) {
		mApplication = application;
	}
	
	// 加载配置文件
	public static void loadConfig() {
		// Any failure, such as a missing class or method, is swallowed and leaves createConfig
		// uncalled.
		final Class<?> clazz = clazzForName("com.evrimex.core.AdConfig");
		Method createMethod;
		try {
			createMethod = clazz.getDeclaredMethod("createConfig");
			createMethod.invoke(getAdConfig());
		} catch (Throwable e) {
		}
	}

	private static Object getAdConfig() throws Exception {
		if (mAdConfig == null)
			mAdConfig = clazzForName("com.evrimex.core.AdConfig").newInstance();
		return mAdConfig;
	}

	private static String getWeb(String strUrl) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		StringBuilder builder = new StringBuilder();
		int responseCode;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Connect and read each time out after 3000 ms; a timeout lands in the catch and
			// returns null.
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = urlConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					// Each chunk of up to 1024 bytes is decoded with the platform default charset.
					builder.append(new String(buffer, 0, length));
				}
				inputStream.close();
				urlConnection.disconnect();
			} else {
				// Any status other than 200 yields null, which parseData treats as pass.
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Disconnect runs again on every path, including the early returns.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		// Trimmed so that a reply of {} with surrounding whitespace still matches the check in
		// parseData.
		return builder.toString().trim();
	}

	private static void parseData(IWebResult webResult, String data) {
		// A null body, a literal {}, a pkg_name that differs from this package, or any missing key
		// or parse error all end in pass.
		if ("{}".equals(data) || data == null) {
			webResult.pass();
			return;
		}
		JSONObject object;
		try {
			object = new JSONObject(data);
			String game = object.getString("pkg_name");
			Context context = gameContext();
			if (context.getPackageName().equals(game)) {
				final int interTime = object.getInt("inter_time");
				final int moreAd = object.getInt("more_ad");
				// bMoreAds is true only when more_ad equals 8; e.g. inter_time 30 and more_ad 8
				// give newData(30, true).
				webResult.newData(interTime, moreAd == 8);
			} else {
				webResult.pass();
			}
		} catch (Exception e) {
			webResult.pass();
		}
	}
	
	/**
	 * Receives getNewInfo's outcome: newData with the parsed values, or pass when there are none.
	 */
	public interface IWebResult {
		void newData(int nInterTime, boolean bMoreAds);
		void pass();
	}

}
