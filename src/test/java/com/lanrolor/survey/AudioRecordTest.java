package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ToggleButton;

import com.lanrolor.survey.ui.activities.AudioRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The audio recording screen records to the file it is given and returns its Uri. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTest
{
	@Test
	public void toggleRecordsToTheFileAndReturnsItsUri()
	{
		File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Lanrolor"), "AUD_1.3gp");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordActivity.class).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		AudioRecordActivity activity = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup().get();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.button_record);

		toggle.performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(activity, "mAudioRecord");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(file.getAbsolutePath(), shadowOf(recorder).getOutputPath());

		toggle.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
	}
}
