package com.lanrolor.survey.common;

import android.content.Context;

import com.lanrolor.survey.VerticalTextView;

/**
 * A label drawn turned a quarter turn; the same view as VerticalTextView under the name the grid
 * uses for its corner cell.
 */
public class VerticalLabelView extends VerticalTextView {

	public VerticalLabelView(Context context) {
		super(context);
	}
}
