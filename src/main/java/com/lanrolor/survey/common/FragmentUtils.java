package com.lanrolor.survey.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for the screens: intents, dialogs, images and streams.
 */
public final class FragmentUtils {

	private FragmentUtils() {
	}

	/**
	 * True when some activity can handle the action, e.g. MediaStore.ACTION_IMAGE_CAPTURE.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Dismisses the dialog fragment shown with the tag. A null manager (the fragment is gone) does
	 * nothing, and a saved activity state does not prevent the dismissal.
	 */
	public static void removeDialog(FragmentManager manager, String tag) {
		if (manager == null)
			return;
		Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment instanceof DialogFragment)
			((DialogFragment) fragment).dismissAllowingStateLoss();
	}

	/**
	 * Decodes the image behind the Uri, sampled down so it is not much wider than maxWidth: 3000 px
	 * with a maxWidth of 1080 decodes at a sample size of 2. Returns null when it cannot be read.
	 */
	public static Bitmap decodeFile(Context context, Uri uri, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.max(options.outWidth / maxWidth, 1);
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void closeOutputStream(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
