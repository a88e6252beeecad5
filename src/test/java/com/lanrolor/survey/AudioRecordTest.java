/*
 * Exercises AudioRecordActivity and the engine's AudioRecorder under Robolectric's MediaRecorder
 * shadow, reading their private recorder fields by reflection to check recorder states. In two
 * tests UnwritableRecorder replaces that shadow. Its static unwritable flag makes the next prepare
 * throw an IOException once, and last keeps the most recent shadow it saw, even after the code
 * under test has dropped its recorder.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ToggleButton;

import com.lanrolor.engine.AudioRecorder;
import com.lanrolor.survey.ui.activities.AudioRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

/** The audio recording screen records to the file it is given and returns its Uri; the script's recorder packs its clips. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTest
{
	@Test
	public void toggleRecordsToTheFileAndReturnsItsUri()
	{
		// The activity takes its output path from the EXTRA_OUTPUT Uri, so the recorder must write
		// to exactly this file.
		File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Lanrolor"), "AUD_1.3gp");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordActivity.class).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		AudioRecordActivity activity = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup().get();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.button_record);

		// The first click starts recording into the given file.
		toggle.performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(activity, "mAudioRecord");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(file.getAbsolutePath(), shadowOf(recorder).getOutputPath());

		// The second click stops recording, releases the recorder and finishes the activity with
		// the same Uri as result data.
		toggle.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closePacksTheClipsAndLeavesNoneOfThemOpen() throws Exception
	{
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "record_1");
		AudioRecorder recorder = new AudioRecorder();
		recorder.prepare(folder);
		for (String clip : new String[] { "0.3gp", "1.3gp" })
			Files.write(new File(folder, clip).toPath(), new byte[] { 1, 2, 3 });
		// Canonical, so it compares with the resolved targets of the /proc/self/fd links.
		String clips = folder.getCanonicalPath();

		// close packs the clip folder into a zip beside it named after the folder, so record_1
		// gives record_1.zip.
		assertEquals(new File(folder.getParentFile(), "record_1.zip"), recorder.close());
		// Each open descriptor of this process is a symbolic link to its file. None may point
		// inside the clip folder, so close has left no clip stream open, and a descriptor closed
		// between listing and reading is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(clips));
			} catch (NoSuchFileException closedMeanwhile) {
			}
		}
	}

	@Test
	@Config(shadows = UnwritableRecorder.class)
	public void aStartThatFailsLeavesTheNextStartRecording()
	{
		AudioRecorder recorder = new AudioRecorder();
		recorder.prepare(new File(RuntimeEnvironment.getApplication().getFilesDir(), "record_2"));
		// Only the first start fails to prepare; the flag clears itself, so the second start
		// prepares normally.
		UnwritableRecorder.unwritable = true;
		recorder.start();
		recorder.start();
		// The recorder the second start left in place must be recording, so the failed start did
		// not block it.
		MediaRecorder microphone = ReflectionHelpers.getField(recorder, "audioRecord");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(microphone).getState());
	}

	/** A recorder whose output file cannot be written once: prepare fails as on a device. */
	@Implements(MediaRecorder.class)
	public static class UnwritableRecorder extends ShadowMediaRecorder
	{
		static UnwritableRecorder last;
		static boolean unwritable;

		@Implementation
		@Override
		protected void prepare()
		{
			// Kept so the test can check a recorder the activity has already set to null.
			last = this;
			if (unwritable) {
				// Cleared before throwing, so exactly one prepare fails.
				unwritable = false;
				// sneakyThrow lets the checked IOException leave a method that declares none, as a
				// failing prepare does on a device.
				throw Util.sneakyThrow(new IOException("cannot write the output file"));
			}
			super.prepare();
		}
	}

	@Test
	@Config(shadows = UnwritableRecorder.class)
	public void aRecorderThatCannotBePreparedIsReleasedAndTheToggleSetBack()
	{
		AudioRecordActivity activity = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.button_record);

		UnwritableRecorder.unwritable = true;
		toggle.performClick();
		// After the failed prepare, the activity releases the recorder, clears its field, unchecks
		// the toggle and stays open.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, UnwritableRecorder.last.getState());
		assertNull(ReflectionHelpers.getField(activity, "mAudioRecord"));
		assertFalse(toggle.isChecked());
		assertFalse(activity.isFinishing());
	}
}
