package com.lanrolor.survey.ui.fragments.questions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.ui.activities.AudioRecordActivity;

import java.io.File;
import java.io.InputStream;

public class MediaQuestionFragment extends QuestionFragment implements View.OnClickListener {

	private ImageView mUiButtonRecord;
	private ImageView mUiButtonPlay;

	private boolean mMediaCaptured;
	private Uri mFileUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_question_media, null);

		mUiButtonRecord = (ImageView) layout.findViewById(R.id.button_record);
		mUiButtonPlay = (ImageView) layout.findViewById(R.id.button_play);

		// customize the capture and play audio/video buttons
		if ("video".equals(mQuestion.getProperty("mediaType"))) {
			mUiButtonRecord.setImageResource(R.drawable.button_capture_video);
			mUiButtonPlay.setImageResource(R.drawable.button_play_video);
		} else if ("audio".equals(mQuestion.getProperty("mediaType"))) {
			mUiButtonRecord.setImageResource(R.drawable.button_capture_audio);
			mUiButtonPlay.setImageResource(R.drawable.button_play_audio);
		}

		// set on click listeners
		mUiButtonRecord.setOnClickListener(this);
		mUiButtonPlay.setOnClickListener(this);

		// get the answer
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(mQuestion.getName());

		// if an answer is present, we display the play button
		if (answer != null && answer.getValue() != null) {
			// restore the pathname to the recorded media
			mFileUri = Uri.parse(answer.getValue());

			// we display the play button only if we have a recorded media
			mUiButtonPlay.setVisibility(View.VISIBLE);

			// tell the question fragment that we have an answer to our recorded
			// media
			mMediaCaptured = true;
		}

		// A saved answer's URI is kept. Otherwise a location is prepared only from API 18; below
		// that mFileUri stays null and the capture activity has to return its own URI.
		if (mFileUri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// create a location for captured video and audio files
			mFileUri = getFileUri();
		}

		this.findViews(layout);

		return layout;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private Uri getFileUri() {
		// Files go under DCIM/Lanrolor on public external storage. The mkdirs result is ignored, so
		// an existing folder is fine.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Lanrolor");
		mediaStorageDir.mkdirs();

		// create the names files
		String name = "VID_" + System.currentTimeMillis() + ".mp4";

		// Audio gets "AUD_<millis>.3gp"; any other media type keeps "VID_<millis>.mp4".
		if ("audio".equals(mQuestion.getProperty("mediaType"))) {
			name = "AUD_" + System.currentTimeMillis() + ".3gp";
		}

		File mediaFile = new File(mediaStorageDir, name);
		return Uri.fromFile(mediaFile);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This only warns on every resume while external storage is not mounted; the fragment
		// stays usable.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(getActivity()).setTitle("")
					.setMessage(R.string.toast_sd_card_required)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE_MEDIA is the request code onClick uses for media capture. Any other code is
		// passed on to the superclass.
		if (requestCode == REQUEST_CODE_MEDIA) {

			boolean fileOK = false;
			if (resultCode == Activity.RESULT_OK) {
				try {
					// A URI returned by the capture activity replaces the prepared location.
					// Without one, the prepared file counts only if it opens and has bytes
					// available, so a cancelled or empty capture leaves the answer unset.
					if (data != null && data.getData() != null) {
						mFileUri = data.getData();
						fileOK = true;
					} else if (mFileUri != null) {
						InputStream stream = getActivity().getContentResolver().openInputStream(mFileUri);
						fileOK = stream.available() > 0;
						stream.close();
					}
				} catch (Exception e) {
					// If the stream fails to open, fileOK stays false and the question keeps its
					// earlier state.
					e.printStackTrace();
				}
			}

			// Whatever the outcome, the recording is resumed below, including after a video
			// capture paused it.
			if (fileOK) {
				// we display the play button only if we have a recorded media
				mUiButtonPlay.setVisibility(View.VISIBLE);

				// tell the question fragment that we have an answer to our
				// recorded
				// media
				mMediaCaptured = true;
			}

			// resume the audio recording
			ScriptAction.getInstance().resumeRecord();
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String saveAnswer() {
		Boolean mandatory = (Boolean) mQuestion.getProperty("mandatory");

		// A prepared location alone is not an answer; a capture must also be confirmed. A non-null
		// return is the message to show, and null means nothing blocks moving on.
		if (mandatory && (mFileUri == null || !mMediaCaptured)) {
			return getString(R.string.toast_answer_mandatory);
		} else {
			if (mFileUri != null && mMediaCaptured) {
				ScriptAction.getInstance().saveAnswer(mQuestion, mFileUri.toString());
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_record:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// before capturing a media, we make sure that we have a folder
				// in the external storage
				EngineMedia.DIR_MEDIAS.mkdirs();

				Intent intentMedia = null;
				if ("video".equals(mQuestion.getProperty("mediaType"))) {
					// pause the audio recording while capturing video
					ScriptAction.getInstance().pauseRecord();

					intentMedia = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				} else if ("audio".equals(mQuestion.getProperty("mediaType"))) {
					intentMedia = new Intent(getActivity(), AudioRecordActivity.class);
				}

				// This is null below API 18 when no answer was saved, so no output location is
				// sent.
				if (mFileUri != null) {
					// tell the capturing activity where to store the media
					intentMedia.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
				}

				// Must match the request code checked in onActivityResult.
				startActivityForResult(intentMedia, REQUEST_CODE_MEDIA);
			} else {
				new AlertDialog.Builder(getActivity()).setTitle("").setMessage(R.string.toast_sd_card_required)
						.setPositiveButton(android.R.string.ok, null).show();
			}
			break;
		case R.id.button_play:
			if ("video".equals(mQuestion.getProperty("mediaType"))) {
				Intent intentPlay = new Intent(Intent.ACTION_VIEW);
				intentPlay.setDataAndType(mFileUri, "video/*");
				startActivity(intentPlay);
			} else if ("audio".equals(mQuestion.getProperty("mediaType"))) {
				// The button toggles between stopping and starting. reset() clears any earlier
				// source before setDataSource, and prepareAsync returns before the player is
				// ready.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mUiButtonPlay.setImageResource(R.drawable.button_play_audio);
				} else {
					try {
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(getActivity(), mFileUri);
						mMediaPlayer.prepareAsync();
						mUiButtonPlay.setImageResource(R.drawable.button_stop_audio);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	/**
	 * Restores the play icon once the audio finishes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		mUiButtonPlay.setImageResource(R.drawable.button_play_audio);
	}
	
}
