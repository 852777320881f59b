/*
 * Writes messages to the Android log under one fixed tag, but only after setOpen(true); isOpen
 * starts false, so every call is silent by default.
 */
package com.evrimex.libvivox.util;

import android.util.Log;

/**
 * 一款日志工具
 * */
public final class Logger {
	private static boolean isOpen;
	private static final String TAG = "zyLog";
	
	public static void setOpen(boolean open) {
		isOpen = open;
	}

	public static void myLog(String message) {
		if (isOpen)
			Log.w(TAG, message);
	}
	
	public static void myError(String message) {
		if (isOpen)
			Log.e(TAG, message);
	}
	
	public static void myException(Exception e) {
		if (isOpen)
			Log.e(TAG, e.toString());
	}
}
