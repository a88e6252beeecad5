package com.lanrolor.survey.ui.fragments.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.lanrolor.survey.common.FragmentUtils;

import java.io.OutputStream;

public class PhotoQuestionFragment extends QuestionFragment implements View.OnClickListener {

	private ImageView mUiImageCapture;
	private View mUiButtonCapture;

	private boolean mPhotoTaken;
	private Uri mFileUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_photo, null);

		// find views and set on click listeners
		mUiImageCapture = (ImageView) view.findViewById(R.id.image_capture);
		mUiButtonCapture = view.findViewById(R.id.button_record);
		mUiButtonCapture.setOnClickListener(this);

		// get the answer
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(mQuestion.getName());

		// if an answer is present
		if (answer != null) {
			// restore the pathname if needed
			if (answer.getValue() != null) {
				mFileUri = Uri.parse(answer.getValue());

				// The image is decoded scaled to the screen width. If decoding fails, the photo is
				// not counted as taken, even though mFileUri keeps the saved URI.
				Bitmap bitmap = FragmentUtils.decodeFile(getActivity(), mFileUri,
						mMetrics.widthPixels);

				if (bitmap != null) {
					// if an answer is available, we display it
					mUiImageCapture.setImageBitmap(bitmap);
					mUiImageCapture.setVisibility(View.VISIBLE);

					// tell the question fragment that we have an answer to our
					// captured
					// photo
					mPhotoTaken = true;
				}
			} else if (savedInstanceState != null && savedInstanceState.getParcelable("FileUri") != null) {
				// A screen recreated while the camera is open keeps the entry the camera writes into.
				mFileUri = savedInstanceState.getParcelable("FileUri");
			} else { // we insert the image entry into the media database
				// An empty MediaStore entry is inserted so the camera has a content URI to write
				// into. A new entry is inserted each time the view is created without a saved
				// value or an entry kept from before a recreation.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, String.valueOf(System.currentTimeMillis()));
				
				mFileUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values);
			}
		} else if (savedInstanceState != null && savedInstanceState.getParcelable("FileUri") != null) {
			// Same as above, for a question with no answer yet.
			mFileUri = savedInstanceState.getParcelable("FileUri");
		} else { // we insert the image entry into the media database
			// Same as above, for a question with no answer yet.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, String.valueOf(System.currentTimeMillis()));
			mFileUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		findViews(view);

		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("FileUri", mFileUri);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(getActivity()).setTitle("")
					.setMessage(R.string.toast_sd_card_required)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// result of the photo capture
		case REQUEST_CODE_PHOTO:
			// Only RESULT_OK is handled. A cancelled capture leaves any earlier photo and
			// mPhotoTaken as they were.
			switch (resultCode) {
			case Activity.RESULT_OK:
				// Above SDK 4 the camera wrote the full image to mFileUri, so it is read back from
				// there. Otherwise the "data" bitmap extra is written there as a JPEG at quality
				// 100.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					Bitmap bitmap;

					bitmap = FragmentUtils.decodeFile(getActivity(),
							mFileUri, mMetrics.widthPixels);

					if (bitmap != null) {
						// if an answer is available, we display it
						mUiImageCapture.setImageBitmap(bitmap);
						mUiImageCapture.setVisibility(View.VISIBLE);

						// tell the question fragment that we have an answer
						// to
						// our captured
						// photo
						mPhotoTaken = true;
					}
				} else { // older devices return the photo as a bitmap extra
					if (data != null) {
						Bundle bundle = data.getExtras();
						OutputStream outStream = null;
						try {
							Bitmap bitmap = (Bitmap) bundle.get("data");
							outStream = getActivity().getContentResolver().openOutputStream(mFileUri, "w");
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
							outStream.flush();

							// if an answer is available, we display it
							mUiImageCapture.setImageBitmap(bitmap);
							mUiImageCapture.setVisibility(View.VISIBLE);

							// tell the question fragment that we have an answer
							// to
							// our captured
							// photo
							mPhotoTaken = true;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The stream is closed here even when compress or flush fails.
							FragmentUtils.closeOutputStream(outStream);
						}
					}
				}
				break;

			default:
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public String saveAnswer() {
		Boolean mandatory = (Boolean) mQuestion.getProperty("mandatory");

		// A non-null return is the message to show. mFileUri is saved only once a photo was
		// confirmed.
		if (mandatory && !mPhotoTaken) {
			return getString(R.string.toast_answer_mandatory);
		} else {
			if (mPhotoTaken) {
				ScriptAction.getInstance().saveAnswer(mQuestion, mFileUri.toString());
			}

		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_record) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Intent intentPhoto = null;

				// before capturing a photo, we make sure that we have a folder
				// in the external storage
				EngineMedia.DIR_MEDIAS.mkdirs();

				// call built in intent to capture a photo

				intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// older devices do not support an output location
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					// The camera writes to the MediaStore entry prepared in onCreateView.
					intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
				}

				// Must match the REQUEST_CODE_PHOTO case in onActivityResult.
				startActivityForResult(intentPhoto, REQUEST_CODE_PHOTO);
			} else {
				new AlertDialog.Builder(getActivity()).setTitle("").setMessage(R.string.toast_sd_card_required)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}
}
