/*
 * Single-choice question shown as a SeekBar with one step per modality, above a row of clickable
 * label columns, each with vertical text and an optional image. Step i matches modality i, both
 * when the stored answer is restored and when the answer is saved. Weighted spacers spread the
 * columns, and the SeekBar padding lines its ends up with the centres of the first and last
 * columns.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.EngineModality;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.VerticalTextView;

import java.util.ArrayList;

public class RadiosSliderQuestionFragment extends QuestionFragment {
	/**
	 * Read once in onCreateView; getValue indexes it by the SeekBar progress.
	 */
	private ArrayList<EngineModality> modalities;
	SeekBar seekBar;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_slider_radio, null);
		findViews(view);

		this.seekBar = ((SeekBar) view
				.findViewById(R.id.seekBar));
		LinearLayout labels = (LinearLayout) view
				.findViewById(R.id.labels);

		this.modalities = this.mQuestion.getModalities();
		// A max of size minus one makes every progress value a valid modality index; 5 modalities
		// give steps 0 to 4.
		this.seekBar.setMax(this.modalities.size() - 1);

		EngineAnswer answer = ScriptAction.getInstance().getAnswer(
				this.mQuestion.getName());

		// Each image gets half of an equal share of the screen width; 1080 pixels and 5 modalities
		// give 108.
		int imageWidth = this.mMetrics.widthPixels / (this.modalities.size() * 2);
		for (int i = 0; i < this.modalities.size(); i++) {
			LinearLayout labelLayout = new LinearLayout(getActivity());
			labelLayout.setOrientation(LinearLayout.VERTICAL);
			VerticalTextView label = new VerticalTextView(getActivity());
			label.setText(this.modalities.get(i).getText());
			label.setGravity(Gravity.CENTER);
			// Width wraps the text, and the zero height with weight 1 lets the label fill the
			// column above any image.
			labelLayout.addView(label,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0F));
			EngineMedia media = this.modalities.get(i)
					.getMedia();
			if ((media != null) && (media.getOutputFile().exists())) {
				// first pass reads only the image bounds to pick a sample size
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decoding with inJustDecodeBounds set only fills outWidth and outHeight.
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(media.getOutputFile()
						.getAbsolutePath(), options);
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				// The sample size is the integer ratio of the real width to the target width; a
				// 1000-pixel-wide image at a 108 target gives 9.
				options.inSampleSize = (options.outWidth / imageWidth);
				bitmap = BitmapFactory.decodeFile(media.getOutputFile()
						.getAbsolutePath(), options);
				if (bitmap != null) {
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The height keeps the original aspect ratio: a 1000 by 500 image at 108 wide
					// gets 54.
					int height = (int) ((float) options.outHeight * imageWidth / options.outWidth);
					imageParams.width = imageWidth;
					imageParams.height = height;
					ImageView imageView = new ImageView(getActivity());
					imageView.setImageBitmap(bitmap);
					imageView.setLayoutParams(imageParams);

					labelLayout.addView(imageView);
				}

			}

			// Tapping a column moves the slider to that column's step.
			final int j = i;
			labelLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RadiosSliderQuestionFragment.this.seekBar.setProgress(j);
				}
			});
			labelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			labels.addView(labelLayout);

			// A weight-1 spacer goes between each pair of columns but not after the last, so the
			// columns spread evenly.
			if (i != this.modalities.size() - 1) {
				labels.addView(new View(getActivity()),
						new LinearLayout.LayoutParams(0, 1, 1.0F));
			}
			// Only the modality whose value equals the stored answer sets the progress; with no
			// match the progress is left as it was.
			if ((answer == null) || (answer.getValue() == null)
					|| (!answer.getValue().equals(
							this.modalities.get(i)
									.getValue())))
				continue;
			this.seekBar.setProgress(i);
		}

		// align the slider ends with the centers of the first and last labels
		if (labels.getChildCount() > 0) {
			// Measuring first gives the first and last columns their widths before layout, which
			// the padding needs.
			labels.measure(this.mMetrics.widthPixels, this.mMetrics.heightPixels);
			this.seekBar
					.setPadding(
							labels.getPaddingLeft()
									+ labels.getChildAt(0).getMeasuredWidth()
									/ 2,
							0,
							labels.getPaddingRight()
									+ labels.getChildAt(
											labels.getChildCount() - 1)
											.getMeasuredWidth() / 2, 0);
		}

		return view;
	}

	/**
	 * Always saves the value at the current step and returns null, so this question never reports
	 * an error.
	 */
	public String saveAnswer() {
		ScriptAction.getInstance().saveAnswer(this.mQuestion, getValue());
		return null;
	}

	private String getValue() {
		int progress = this.seekBar.getProgress();
		return this.modalities.get(progress).getValue();
	}
}
