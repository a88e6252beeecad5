// Stand-in for the BugSense crash-report client (com.bugsense.trace.BugSenseHandler), which no
// package registry serves. It sends nothing; reported exceptions are only logged.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void addCrashExtraData(String key, String value) {
	}

	public static void sendEvent(String event) {
		Log.d(TAG, event);
	}

	public static void sendException(Exception e) {
		Log.w(TAG, e);
	}

	public static void sendExceptionMap(HashMap<String, String> extraData, Exception e) {
		Log.w(TAG, String.valueOf(extraData), e);
	}
}
