/*
 * Records microphone audio into one file and hands that file's URI back to the caller. The target
 * file is the caller's MediaStore.EXTRA_OUTPUT URI when given, otherwise a timestamp-named file in
 * EngineMedia.DIR_MEDIAS. Checking the toggle creates, prepares and starts a MediaRecorder and the
 * chronometer. Unchecking it stops and releases the recorder and finishes with RESULT_OK. The
 * recorder field is shared by the toggle listener and onDestroy.
 */
package com.lanrolor.survey.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.lanrolor.engine.EngineMedia;
import com.lanrolor.survey.R;

import java.io.File;
import java.io.IOException;

public class AudioRecordActivity extends Activity {
    /**
     * Non-null only while a recording runs; the stop branch and onDestroy both test it before
     * stopping.
     */
    private MediaRecorder mAudioRecord;
    private File mFileCapture = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_record);
		setTitle(R.string.button_capture_audio);
		if (getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
			Uri uri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			mFileCapture = new File(uri.getPath());
		} else {
			// The name is the current epoch milliseconds, e.g. 1700000000000, with no extension.
			mFileCapture = new File(EngineMedia.DIR_MEDIAS, String.valueOf(System.currentTimeMillis()));
		}
		ToggleButton uiButtonRecord = (ToggleButton)findViewById(R.id.button_record);
		uiButtonRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Creates missing parent directories so the recorder can open the output file.
					mFileCapture.getParentFile().mkdirs();
					mAudioRecord = new MediaRecorder();
					// MediaRecorder needs this order: source, then output format, then output file
					// and encoder, then prepare and start; another order throws
					// IllegalStateException.
					mAudioRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
			        mAudioRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			        mAudioRecord.setOutputFile(mFileCapture.getAbsolutePath());
			        mAudioRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			        try {
			            mAudioRecord.prepare();
			        } catch (IllegalStateException | IOException e) {
			            // An unprepared recorder cannot start: it is released and the toggle set back.
			            e.printStackTrace();
			            mAudioRecord.release();
			            mAudioRecord = null;
			            // Setting the toggle back re-enters this listener with isChecked false;
			            // the field is already null, so the stop branch is skipped.
			            buttonView.setChecked(false);
			            return;
			        }
			        mAudioRecord.start();
			        ((Chronometer)findViewById(R.id.chrono)).setBase(SystemClock.elapsedRealtime());
			        ((Chronometer)findViewById(R.id.chrono)).start();
				} else if (mAudioRecord != null) {
			        mAudioRecord.stop();
			        mAudioRecord.release();
			        mAudioRecord = null;
			        ((Chronometer)findViewById(R.id.chrono)).stop();
					Intent intent = new Intent();
					// The result carries the recorded file as a file: URI whether or not the
					// caller supplied it.
					intent.setData(Uri.fromFile(mFileCapture));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a recording still running when the screen is destroyed without the toggle being
		// unchecked.
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
		}
	}
}
