package com.lanrolor.survey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.common.Database;
import com.lanrolor.survey.network.RequestManager;
import com.lanrolor.survey.network.ResponseHandler;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.ui.activities.SurveyActivity;

import java.time.Duration;

/**
 * What the device does for the app under Robolectric: plays the frames of running view animations,
 * runs the services and opens the activities the app starts, and starts each test in a new process.
 */
public final class Host
{
	private Host()
	{
	}

	/**
	 * A new process for the next test in the same JVM: the app's singletons bound to the old
	 * application, the sync's and the interview's state start anew.
	 */
	public static void newProcess()
	{
		Object[][] statics = { { SyncService.class, "loginOK", false }, { SyncService.class, "updateServices", true },
				{ RequestManager.class, "instance", null }, { ResponseHandler.class, "instance", null },
				{ Database.class, "instance", null }, { Database.class, "database", null },
				{ ScriptAction.class, "instance", null }, { SurveyActivity.class, "mIsInterviewing", false } };
		for (Object[] value : statics)
			ReflectionHelpers.setStaticField((Class<?>) value[0], (String) value[1], value[2]);
	}

	public static ShadowApplication app()
	{
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Lets time pass in frames of 100 ms, playing the animations of the given views. */
	public static void play(long millis, View... animated)
	{
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (View view : animated) {
				Animation animation = view.getAnimation();
				if (animation != null)
					animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service started so far, and those they start, one intent at a time as IntentService does. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws ClassNotFoundException
	{
		Intent intent;
		while ((intent = app().getNextStartedService()) != null) {
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the activity the app started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openStarted() throws ClassNotFoundException
	{
		Intent intent = app().getNextStartedActivity();
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
}
