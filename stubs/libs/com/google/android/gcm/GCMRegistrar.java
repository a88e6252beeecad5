// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar, which no package
// registry serves. Nothing reaches a network: the checks pass, no registration is made and the
// registration id stays "". Pushes are delivered by sending their intent to GCMIntentService.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static void onDestroy(Context context) {
	}
}
