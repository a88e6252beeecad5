/*
 * Abstract base fragment that presents one interview question and leaves answer checking to
 * subclasses through saveAnswer. The question comes from the fragment arguments or from the
 * ScriptAction singleton, and onActivityCreated fills the title, the label text and a media
 * gallery. Menu items, and validate/cancel buttons in dialog mode, drive navigation; the dialogs
 * it opens report back through onActivityResult by request code. It registers as an interview
 * listener in onCreate and unregisters on detach, on showQuestion and before ending the interview.
 * Missing media are queued by path for a sync service whose broadcasts update a progress bar and
 * the gallery, and one MediaPlayer plays audio items.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineCase;
import com.lanrolor.engine.EngineInterviewListener;
import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.EngineQuota;
import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.MediaAdapter;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.ui.dialogs.AppointmentDialog;
import com.lanrolor.survey.ui.dialogs.ConfirmCancelDialog;
import com.lanrolor.survey.ui.dialogs.InterviewAbordedDialog;
import com.lanrolor.survey.ui.dialogs.InterviewCancelDialog;
import com.lanrolor.survey.ui.dialogs.InterviewErrorDialog;
import com.lanrolor.survey.ui.dialogs.InterviewFinishedDialog;
import com.lanrolor.survey.ui.dialogs.QuotaReachedDialog;
import com.lanrolor.survey.ui.fragments.BaseFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The view fields must be set, for example by findViews, before onActivityCreated runs:
 * mUiTextTitle is used there without a null check when hideQuestionTitle is true, and buildGallery
 * uses mUiGalleryMedia without one as soon as a media file exists on disk.
 */
public abstract class QuestionFragment extends BaseFragment implements
		ServicesConstants, AppConstants, AdapterView.OnItemClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		EngineInterviewListener {

	/**
	 * Consecutive dialog identifiers 0, 1, 2 and 3, each derived from DIALOG_INTERVIEW_ERROR.
	 */
	public static final int DIALOG_INTERVIEW_ERROR = 0;
	public static final int DIALOG_INTERVIEW_ABORDED = DIALOG_INTERVIEW_ERROR + 1;
	public static final int DIALOG_INTERVIEW_FINISHED = DIALOG_INTERVIEW_ERROR + 2;
	public static final int DIALOG_INTERVIEW_CANCEL = DIALOG_INTERVIEW_ERROR + 3;

	protected TextView mUiTextTitle;
	protected TextView mUiTextQuestion;
	protected ImageView mImageZoom;
	protected AbsSpinner mUiGalleryMedia;
	protected MediaAdapter mAdapterMedia;
	protected MediaPlayer mMediaPlayer;

	protected ProgressBar mUiProgressDownload;
	/**
	 * Absolute paths of this question's media files that were not on disk when buildGallery ran;
	 * download broadcasts for any other media are ignored.
	 */
	protected ArrayList<String> mMediasToDownload;
	protected EngineQuestion mQuestion;
	protected DisplayMetrics mMetrics;
	protected Button mUiButtonNext;
	protected Button mUiButtonPrevious;
	protected Button mUiButtonCancel;
	protected LinearLayout mLinearNext;
	protected LinearLayout mUiLinearPrevious;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Adds download-progress broadcasts to the inherited intentFilter, so onReceiveBroadcast
		// can drive mUiProgressDownload.
		intentFilter.addAction("com.sypiens.action.NETWORK_DOWNLOAD_PROGRESS");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
		// Registering here, before any view exists, lets engine callbacks such as
		// interviewFinished and quotaIncrementRequested reach this fragment; every exit path later
		// calls removeInterviewListener.
		ScriptAction.getInstance().addInterviewListener(this);

		mMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		mMediasToDownload = new ArrayList<String>();
		// The adapter gets two thirds of the shorter screen side, with integer division: a
		// 1280x720 landscape screen gives 720 * 2 / 3 = 480.
		if (mMetrics.widthPixels > mMetrics.heightPixels)
			mAdapterMedia = new MediaAdapter(getActivity(), mMetrics.heightPixels * 2 / 3);
		else
			mAdapterMedia = new MediaAdapter(getActivity(), mMetrics.widthPixels * 2 / 3);

		// A serialized EngineQuestion argument takes precedence; without arguments or without that
		// key, the engine's current question is shown.
		if (getArguments() == null || getArguments().getSerializable("EngineQuestion") == null)
			mQuestion = ScriptAction.getInstance().getCurrentQuestion();
		else
			mQuestion = (EngineQuestion) getArguments().getSerializable("EngineQuestion");

		// The fragment itself is the completion, error and prepare listener, so playback state is
		// handled by onCompletion, onError and onPrepared below.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setScreenOnWhilePlaying(true);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnPreparedListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to run before the dialog's content is set, which is why the title bar
		// is removed here rather than after the dialog is shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Subclass content comes from the three-argument getView hook; when not shown as a dialog
		// it is returned unchanged.
		final View view = getView(inflater, container, savedInstanceState);
		View dialogView = view;

		// In dialog mode the content is placed into the custom frame of the alert_dialog layout,
		// which supplies a validate button and a cancel button.
		if (getShowsDialog()) {
			dialogView = inflater.inflate(R.layout.alert_dialog, null);

			((TextView) dialogView.findViewById(R.id.button1))
					.setText(R.string.button_validate);
			dialogView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View v) {
					// On success the dialog closes and the target fragment receives RESULT_OK with
					// a null Intent, so a target fragment must be set before showing this as a
					// dialog.
					String errorMessage = saveAnswer();
					if (errorMessage == null) {
						dismiss();
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
					}
					else {
						showAlert(errorMessage);
					}
				}
			});
			((TextView) dialogView.findViewById(R.id.button2))
					.setText(android.R.string.cancel);
			// Cancel only dismisses; no answer is saved and the target fragment is not notified.
			dialogView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
			FrameLayout custom = (FrameLayout) dialogView.findViewById(R.id.custom);
			custom.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return dialogView;
	}

	/**
	 * Hook for subclasses to build their content view; this overload is distinct from the
	 * no-argument getView used in readToNext, which returns the fragment's root view.
	 */
	public View getView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Returns null when the answer is accepted; any other value is an error text that callers pass
	 * to showAlert, which parses it as HTML.
	 */
	public abstract String saveAnswer();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The property defaults to false, so the title stays visible unless the question sets it.
		if (mQuestion.getProperty("hideQuestionTitle", Boolean.valueOf(false)))
			mUiTextTitle.setVisibility(View.GONE);
		if (mImageZoom != null) {
			mImageZoom.setOnClickListener(mZoomClickListener);
		}
		
		// error of question and/or subquestions
		CharSequence errorMessages = mQuestion.getErrorMessage();
		// When subquestions exist, their messages replace the question's own message, even if none
		// of them has one; two errors give "<b>A</b> - x<br><b>B</b> - y".
		if (!mQuestion.getSubquestions().isEmpty()) {
			List<String> subErrorMessages = new ArrayList<String>();
			for (EngineQuestion subquestion : mQuestion.getSubquestions()) {
				if (!TextUtils.isEmpty(subquestion.getErrorMessage()))
					subErrorMessages.add("<b>" + subquestion.getName() + "</b> - " + subquestion.getErrorMessage());
				// Each error is cleared after being read, so it is shown once and not again when
				// the view is recreated.
				subquestion.setErrorMessage(null);
			}
			errorMessages = Html.fromHtml(TextUtils.join("<br>", subErrorMessages));
		}
		mQuestion.setErrorMessage(null);

		// An empty join yields empty text, so no dialog opens when no subquestion had an error.
		if (!TextUtils.isEmpty(errorMessages)) {
			String TAG = QuestionFragment.class.getSimpleName();
			Log.d(TAG, "has error " + mQuestion.getName());
			InterviewErrorDialog interviewError = new InterviewErrorDialog();
			Bundle b = new Bundle();
			b.putCharSequence("Message", errorMessages);
			interviewError.setArguments(b);
			// REQUEST_CODE_INTERVIEW_ERROR has no branch in onActivityResult, so closing this dialog
			// triggers nothing here.
			interviewError.setTargetFragment(this, REQUEST_CODE_INTERVIEW_ERROR);
			interviewError.show(getFragmentManager(), "interviewError");
		}

		if (mUiTextTitle != null) {
			// Newlines become <br /> because Html.fromHtml collapses raw line breaks into spaces.
			mUiTextTitle.setText(Html.fromHtml(mQuestion.getTitle().replace("\n", "<br />")));
		}

		// Labels are joined with newlines, trimmed so no trailing break remains, and then
		// converted to <br /> like the title.
		StringBuffer allText = new StringBuffer();
		int amount = mQuestion.getLabels().size();
		// A grid (TYPE_GRID) leaves out its last label. For example, 3 labels give 2 lines of text.
		if (mQuestion.getType() == EngineQuestion.TYPE_GRID)
			amount = mQuestion.getLabels().size() - 1;
		for (int i = 0; i < amount; i++) {
			String label = mQuestion.getLabels().get(i);
			allText.append(label + "\n");
		}
		if (mUiTextQuestion != null)
			mUiTextQuestion.setText(
							Html.fromHtml(allText.toString().trim()
											.replace("\n", "<br />")));
		// Runs after the text is set; it may start the sync service when media files are missing.
		buildGallery();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the metrics are refreshed; the adapter's thumbnail size chosen in onCreate is not
		// recomputed.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	}

	@Override
	public void onDetach() {
		// Unregisters before super.onDetach so the engine stops calling back into a detached
		// fragment.
		ScriptAction.getInstance().removeInterviewListener(this);
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by other fragments before inflating this menu; Previous is shown only
		// when the current survey has a back button.
		menu.clear();
		inflater.inflate(R.menu.question, menu);
		menu.findItem(R.id.menu_previous).setVisible(
				ScriptAction.getInstance().getCurrentSurvey()
						.hasBackButton());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public synchronized boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_previous: {
				ScriptAction.getInstance().showPreviousQuestion();
				break;
			}
			case R.id.menu_cancel: {
				InterviewCancelDialog interviewCancel = new InterviewCancelDialog();
				interviewCancel.setTargetFragment(this, REQUEST_CODE_INTERVIEW_CANCEL);
				interviewCancel.show(getFragmentManager(), "interviewCancel");
				break;
			}
			case R.id.menu_next: {
				// Next acts only while this fragment's question is still the engine's current one,
				// compared by name; otherwise the tap does nothing.
				if (ScriptAction.getInstance().getCurrentQuestion().getName()
						.equals(mQuestion.getName())) {
					String errorMessage = saveAnswer();
					if (errorMessage == null) {
						readToNext();
					} else {
						showAlert(errorMessage);
					}
				}
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	public void onReceiveBroadcast(Context context, Intent intent) {
		String action = intent.getAction();
		// LocalServiceResponse
		if (action.equals("com.sypiens.action.NETWORK_RESPONSE")
				&& mUiProgressDownload != null && mMediasToDownload != null
				&& mAdapterMedia != null && mUiGalleryMedia != null) {

			int service = intent.getIntExtra("com.sypiens.extra.REQUEST_SERVICE", -1);
			int status = intent.getIntExtra("com.sypiens.extra.RESPONSE_STATUS", -1);

			switch (service) {
				case SERVICE_GET_MEDIA: {
					// The progress bar is hidden on every media response for this service,
					// successful or not.
					mUiProgressDownload.setVisibility(View.GONE);

					if (status == HttpURLConnection.HTTP_OK) {
						// The script's media are downloaded as SurveyMedia, which equals this
						// question's EngineMedia of the same URL.
						int index = mQuestion.getMedias().indexOf(intent
								.getSerializableExtra("com.sypiens.extra.SURVEY_MEDIA"));
						EngineMedia media = index < 0 ? null : mQuestion.getMedias().get(index);
						// A media is added only if this fragment queued it and the adapter does
						// not already hold it, so a repeated response does not add it twice.
						if (media != null
								&& mMediasToDownload.contains(media
										.getOutputFile().getAbsolutePath())
								&& !mAdapterMedia.hasMedia(media)) {
							if (mAdapterMedia.hasMedia(media)) {
								mUiGalleryMedia.setVisibility(View.VISIBLE);
								mAdapterMedia.remove(media);
								mAdapterMedia.add(media);
							} else {
								mUiGalleryMedia.setVisibility(View.VISIBLE);
								mAdapterMedia.add(media);
							}
						}
					}

					break;
				}
				default: {
					break;
				}
			}
		}

		// LocalServiceProgress
		else if (action.equals("com.sypiens.action.NETWORK_DOWNLOAD_PROGRESS")
				&& mMediasToDownload != null && mUiProgressDownload != null) {

			int service = intent.getIntExtra("com.sypiens.extra.REQUEST_SERVICE", -1);
			int progressStatus = intent.getIntExtra(
					"com.sypiens.extra.PROGRESS_STATUS", -1);
			// The length defaults to 100, so without a length extra the progress status is read as
			// a percentage.
			int length = intent.getIntExtra("com.sypiens.extra.PROGRESS_LENGTH", 100);

			switch (service) {
				case SERVICE_GET_MEDIA: {
					int index = mQuestion.getMedias().indexOf(intent
							.getSerializableExtra("com.sypiens.extra.SURVEY_MEDIA"));
					EngineMedia media = index < 0 ? null : mQuestion.getMedias().get(index);
					// Progress is shown only for files this fragment queued, not for downloads
					// started for other questions.
					if (media != null
							&& mMediasToDownload.contains(media
									.getOutputFile().getAbsolutePath())) {
						mUiProgressDownload.setVisibility(View.VISIBLE);
						mUiProgressDownload.setMax(length);
						mUiProgressDownload.setProgress(progressStatus);
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The cancel dialog reports its choice as a DialogInterface button constant or as
			// InterviewCancelDialog.BUTTON_INTERRUPT.
			case REQUEST_CODE_INTERVIEW_CANCEL: {
				switch (resultCode) {
					// Ends the interview while keeping it: the fragment unregisters first and
					// stops location updates, state is saved only when at least one answer exists,
					// the call date is set to 0, and dispatchCanceled gets true as its first
					// argument.
					case DialogInterface.BUTTON_NEGATIVE:
						ScriptAction.getInstance().removeInterviewListener(this);
						ScriptAction.getInstance().stopListeningLocation();
						if (ScriptAction.getInstance().getAnswerCount() > 0)
							ScriptAction.getInstance().saveScriptState();
						ScriptAction.getInstance().updateCaseCallDate(0);
						ScriptAction.getInstance().dispatchCanceled(true, false);
						break;
					// Its result comes back under REQUEST_CODE_DATE_PICKER, handled further down.
					case DialogInterface.BUTTON_NEUTRAL: {
						AppointmentDialog appointmentDialog = new AppointmentDialog();
						appointmentDialog.setTargetFragment(this, REQUEST_CODE_DATE_PICKER);
						appointmentDialog.show(getFragmentManager(), "datePicker");
						break;
					}
					// Asks for confirmation first; the answer comes back under
					// REQUEST_CODE_INTERVIEW_CONFIRM_CANCEL.
					case DialogInterface.BUTTON_POSITIVE: {
                        ConfirmCancelDialog confirmCancelDialog = new ConfirmCancelDialog();
                        confirmCancelDialog.setTargetFragment(this, REQUEST_CODE_INTERVIEW_CONFIRM_CANCEL);
                        confirmCancelDialog.show(getFragmentManager(), "interviewConfirmCancel");
						break;
					}
					// Jumps to the survey's interruptLabel, then advances exactly as Next does.
					case InterviewCancelDialog.BUTTON_INTERRUPT: {
						ScriptAction.getInstance().gotoImpl(
								ScriptAction.getInstance().getCurrentSurvey().interruptLabel);
						readToNext();
						break;
					}
				}
				break;
			}
			// These dialogs close a finished or stopped interview, so all that remains is to stop
			// receiving engine callbacks.
			case REQUEST_CODE_INTERVIEW_FINISHED:
			case REQUEST_CODE_INTERVIEW_ABORDED:
			case REQUEST_CODE_QUOTA_REACHED:
				ScriptAction.getInstance().removeInterviewListener(this);
				break;
			case REQUEST_CODE_DATE_PICKER: {
				switch (resultCode) {
				case Activity.RESULT_OK:
					// The chosen date defaults to 0 if absent, and RESULT_OK needs a non-null
					// Intent; the same shutdown as a kept cancel follows, with the chosen date as
					// call date.
					long dateTime = data.getLongExtra("com.sypiens.extra.DATE", 0);
					ScriptAction.getInstance().updateCaseCallDate(dateTime);
					ScriptAction.getInstance().removeInterviewListener(this);
					ScriptAction.getInstance().stopListeningLocation();
					if (ScriptAction.getInstance().getAnswerCount() > 0)
						ScriptAction.getInstance().saveScriptState();
					ScriptAction.getInstance().dispatchCanceled(true, false);
					break;
				// A cancelled picker leaves the interview running on the current question.
				case Activity.RESULT_CANCELED:
					break;
				}
				break;
			}
            case REQUEST_CODE_INTERVIEW_CONFIRM_CANCEL: {
                switch (resultCode) {
                    // Confirmed cancel passes false as dispatchCanceled's first argument, unlike
                    // the kept cancel; its second argument is true only when the case id equals
                    // that fixed string, ignoring case.
                    case Activity.RESULT_OK:
                        ScriptAction.getInstance().removeInterviewListener(this);
                        ScriptAction.getInstance().stopListeningLocation();
                        if (ScriptAction.getInstance().getCase().getLanrolorId().equalsIgnoreCase("-000000001"))
                            ScriptAction.getInstance().dispatchCanceled(false, true);
                        else
                            ScriptAction.getInstance().dispatchCanceled(false, false);
                        break;
                    // Declining the confirmation sends the interview back to the previous
                    // question.
                    case DialogInterface.BUTTON_NEGATIVE:
                        ScriptAction.getInstance().showPreviousQuestion();
                        break;
                }
                break;
            }
		}
	}

	/**
	 * Advances the engine; only when readToNextStop returns true is a full-size ColorDrawable
	 * overlay added over the root view 100 ms later, blocking further input on this question.
	 */
	protected void readToNext() {
		if (ScriptAction.getInstance().readToNextStop()) {
			// cover the UI with a dimmed overlay that swallows touches
			View view = getView();
			if (view != null) {
				// The root view is fetched again inside the Runnable because the fragment may have
				// lost its view during the delay; the root is cast to ViewGroup to add the
				// overlay.
				view.postDelayed(new Runnable() {
							@Override
							public void run() {
								View view = getView();
								if (view != null) {
									ImageView dim = new ImageView(getActivity());
									dim.setImageDrawable(new ColorDrawable(0xDDDDDDDD));
									dim.setOnTouchListener(new View.OnTouchListener() {
										@SuppressLint("ClickableViewAccessibility")
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											// Returning true consumes every touch, so nothing
											// beneath the overlay can be tapped.
											return true;
										}
									});
									((ViewGroup) view)
											.addView(dim,
													ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.MATCH_PARENT);
								}
							}
						}, 100);
			}
		}
	}

	/**
	 * Files already on disk are shown at once and make the gallery visible; missing ones are
	 * queued by path. The gallery stays hidden while nothing is shown yet.
	 */
	public void buildGallery() {
		ArrayList<EngineMedia> medias = mQuestion.getMedias();
		for (EngineMedia media : medias) {
			if (media.getOutputFile().exists()) {
				mUiGalleryMedia.setVisibility(View.VISIBLE);
				mAdapterMedia.add(media);
			} else {
				mMediasToDownload.add(media.getOutputFile().getAbsolutePath());
			}
		}

		if (!mMediasToDownload.isEmpty())
			getActivity().startService(new Intent(getActivity(), SyncService.class));
	}

	/**
	 * Tapping the zoomed image hides it again.
	 */
	private View.OnClickListener mZoomClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mImageZoom != null) {
				mImageZoom.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only clicks from the gallery spinner are handled; its items are EngineMedia.
		if (parent instanceof AbsSpinner) {
			EngineMedia media = (EngineMedia) parent
					.getItemAtPosition(position);
			if (media.getType() == EngineMedia.TYPE_IMAGE && mImageZoom != null) {
				mImageZoom.setImageURI(Uri.parse(media.getOutputFile()
						.getAbsolutePath()));
				mImageZoom.setVisibility(View.VISIBLE);
			} else if (media.getType() == EngineMedia.TYPE_VIDEO) {
				// Any audio is stopped and the playing marker cleared before the video opens in an
				// external viewer.
				mMediaPlayer.reset();
				mAdapterMedia.setPlayingMedia(null);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(media.getOutputFile()), "video/*");
				startActivity(intent);
			} else if (media.getType() == EngineMedia.TYPE_AUDIO) {
				// Tapping the item that is already playing works as a stop toggle.
				if (media.equals(mAdapterMedia.getPlayingMedia())) {
					mMediaPlayer.reset();
					mAdapterMedia.setPlayingMedia(null);
				} else {
					try {
						// reset is required before setDataSource on a reused player; playback
						// starts in onPrepared once prepareAsync finishes. If a call throws,
						// setPlayingMedia is skipped, so no item is marked as playing.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(getActivity(),
								Uri.fromFile(media.getOutputFile()));
						mMediaPlayer.prepareAsync();
						mAdapterMedia.setPlayingMedia(media);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Releases the player and clears the playing marker so the adapter does not keep showing
		// an item as playing.
		mMediaPlayer.release();
		mAdapterMedia.setPlayingMedia(null);
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer also call onCompletion, which resets the player and
		// clears the marker again.
		mMediaPlayer.reset();
		mAdapterMedia.setPlayingMedia(null);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called after prepareAsync completes, so playback starts only once the audio is ready.
		mMediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Returns the player to its idle state so the next tap can set a new source, and clears
		// the marker the adapter uses for the playing item.
		mMediaPlayer.reset();
		mAdapterMedia.setPlayingMedia(null);
	}

	@Override
	public void interviewCanceled(boolean saveInterview, boolean deleteInterview,
			long endTimestamp, EngineSurvey engineSurvey, String userID,
			double latitude, double longitude, double altitude,
			double precision, LinkedHashMap<String, EngineAnswer> answers,
			EngineCase engineCase) {
		// NOTHING TO DO HERE
	}

	@Override
	public void interviewAborded() {
		// Closing the dialog reports under REQUEST_CODE_INTERVIEW_ABORDED, which unregisters this
		// fragment.
		InterviewAbordedDialog interviewAborded = new InterviewAbordedDialog();
		interviewAborded.setTargetFragment(this, REQUEST_CODE_INTERVIEW_ABORDED);
		interviewAborded.show(getFragmentManager(), "interviewAborded");
	}

	@Override
	public void showQuestion(EngineQuestion question) {
		// This fragment only stops listening once the engine moves on; it does not display the new
		// question itself.
		ScriptAction.getInstance().removeInterviewListener(this);
	}

	/**
	 * Returns false only when a limit is reached and its status is 2 (STATUS_MUST_STOP). Status 1
	 * (STATUS_MUST_ALERT) shows a warning but still allows the increment. A zero count or limit
	 * skips that check. For example, frequency 10, quota 10, status 1 warns and returns true.
	 */
	@Override
	public boolean quotaIncrementRequested(EngineQuota engineQuota) {
		// The total quota is checked first, then the user quota; either one can refuse the
		// increment.
		if (engineQuota.getTotalFrequency() > 0
				&& engineQuota.getTotalQuota() > 0) {
			if (engineQuota.getTotalFrequency() >= engineQuota.getTotalQuota()) {
				if (engineQuota.getTotalQuotaStatus() == EngineQuota.STATUS_MUST_STOP) {
					return false;
				} else if (engineQuota.getTotalQuotaStatus() == EngineQuota.STATUS_MUST_ALERT) {
					// The alert is not modal for this method, which goes on and may still return
					// true right after showing it.
					new AlertDialog.Builder(getActivity())
							.setTitle("")
							.setMessage(R.string.text_quota_reached)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		}
		if (engineQuota.getUserFrequency() > 0
				&& engineQuota.getUserQuota() > 0) {
			if (engineQuota.getUserFrequency() >= engineQuota.getUserQuota()) {
				if (engineQuota.getUserQuotaStatus() == EngineQuota.STATUS_MUST_STOP) {
					return false;
				} else if (engineQuota.getUserQuotaStatus() == EngineQuota.STATUS_MUST_ALERT) {
					new AlertDialog.Builder(getActivity())
							.setTitle("")
							.setMessage(R.string.text_quota_reached)
							.setPositiveButton(android.R.string.ok, null).show();
				}

			}
		}
		return true;
	}

	@Override
	public void interviewFinished(boolean becauseOfQuota, long endTimeStamp,
			EngineSurvey engineSurvey, String userID, double latitude,
			double longitude, double altitude, double precision,
			LinkedHashMap<String, EngineAnswer> answers, EngineCase engineCase,
			Collection<EngineQuota> quotas) {
		// showNow commits the dialog at once, unlike show used elsewhere; closing either dialog
		// reports a request code that only unregisters this fragment.
		if (becauseOfQuota) {
			QuotaReachedDialog quotaReachedDialog = new QuotaReachedDialog();
			quotaReachedDialog.setTargetFragment(this, REQUEST_CODE_QUOTA_REACHED);
			quotaReachedDialog.showNow(getFragmentManager(), "quotaReached");
		} else {
			InterviewFinishedDialog interviewFinished = new InterviewFinishedDialog();
			// Not cancelable, so back presses and outside touches cannot dismiss it.
			interviewFinished.setCancelable(false);
			interviewFinished.setTargetFragment(this, REQUEST_CODE_INTERVIEW_FINISHED);
			interviewFinished.showNow(getFragmentManager(), "interviewFinished");
		}
	}

	@Override
	public void showMessage() {
		new AlertDialog.Builder(getActivity()).setTitle("")
				.setMessage(R.string.dialog_quota_reached_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public void createAppointment() {
		// The flag tells the dialog it was opened by the engine; its result is handled under
		// REQUEST_CODE_DATE_PICKER, like an appointment set from the cancel menu.
		AppointmentDialog appointmentDialog = new AppointmentDialog();
		Bundle args = new Bundle();
		args.putBoolean("isFromCreateAppointment", true);
		appointmentDialog.setArguments(args);
		appointmentDialog.setTargetFragment(this, REQUEST_CODE_DATE_PICKER);
		appointmentDialog.show(getFragmentManager(), "datePicker");
	}
	
	/**
	 * The message is parsed as HTML, so markup such as bold names from subquestion errors renders
	 * as formatting.
	 */
	protected void showAlert(String message) {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_interview_error_title)
				.setMessage(Html.fromHtml(message))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Lookups return null when a layout lacks a view; the gallery is wired to this listener and
	 * the media adapter only when present.
	 */
	protected void findViews(View view) {
		mImageZoom = (ImageView) view.findViewById(R.id.image_zoom);
        mUiTextTitle = (TextView) view.findViewById(R.id.text_title);
        mUiGalleryMedia = (AbsSpinner) view.findViewById(R.id.question_gallery);
		mUiTextQuestion = (TextView) view.findViewById(R.id.text_question);
		mUiProgressDownload = (ProgressBar) view.findViewById(R.id.progress_download);
		if (mUiGalleryMedia != null) {
			mUiGalleryMedia.setOnItemClickListener(this);
			mUiGalleryMedia.setAdapter(mAdapterMedia);
		}
	}

}
