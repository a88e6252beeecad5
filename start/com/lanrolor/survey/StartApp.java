/*
 * Runs the nested Run test through JUnit from a plain main, so the app can be started outside a
 * test runner. Run grants the app's permissions, launches the splash with a launcher intent and
 * lets time and services pass through Host until the started activity is open. It then prints that
 * activity's action bar, tabs and visible texts, and renders its window to a PNG.
 */
package com.lanrolor.survey;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrolor.survey.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: the launcher intent opens SplashActivity, the
 * splash plays to its end and opens MainActivity, whose screen is printed and saved as
 * target/main-screen.png. Start the stand-in server first and pass the proxy settings (README)
 * for the app to sync with it.
 */
public class StartApp
{
	public static void main(String[] args)
	{
		// Each failure is printed as its stack trace, and the exit code is 0 only if every test
		// passed, else 1.
		Result result = JUnitCore.runClasses(Run.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The qualifiers fix the screen at 360 by 640 dp at xhdpi, and NATIVE graphics lets draw() put
	 * real pixels into the bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run
	{
		@Test
		public void start() throws Exception
		{
			// The interviewer grants the permissions the app asks for.
			Host.app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
			System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.text_build)).getText());
			// This is 35 frames of 100 ms, each also stepping the logo's animation.
			Host.play(3500, splash.findViewById(R.id.image_logo));
			AppCompatActivity main = Host.openStarted();
			// Each round runs every queued service, including those started by earlier ones, then
			// idles the main looper for 500 ms.
			for (int i = 0; i < 3; i++) {
				Host.runServices();
				Host.play(500);
			}
			ActionBar bar = main.getSupportActionBar();
			System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + bar.getTitle() + "\"");
			for (int i = 0; i < bar.getTabCount(); i++)
				System.out.println("Tab: " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
			print(main.findViewById(R.id.frame_list), "  ");
			View root = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// FileOutputStream does not create the target folder, so it must already exist.
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/main-screen.png");
		}

		/**
		 * Walks the tree depth first; a view that is not VISIBLE is skipped with all its children,
		 * and every printed line keeps the same indent.
		 */
		private static void print(View view, String indent)
		{
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println(indent + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
