/*
 * Shows each row of a query cursor as a checkable LinearLayout with one TextView per destination
 * column, in the column order the destination lists. Vertical rows show bold column names with the
 * separator and value; horizontal rows show only values in fixed-width columns. A row's text form
 * is its whole dump.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrolor.engine.longtable.EngineQuery;
import com.lanrolor.survey.ui.widgets.CheckableLinearLayout;

public class EngineQueryAdapter extends CursorAdapter {

	private EngineQuery.Destination destination;
	/**
	 * Takes LinearLayout.VERTICAL or HORIZONTAL and decides both the layout and the text format.
	 */
	int orientation;

	public EngineQueryAdapter(Context context, Cursor c, int orientation, EngineQuery.Destination destination) {
		super(context, c, 0);
		this.orientation = orientation;
		this.destination = destination;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout container = new CheckableLinearLayout(context);
		// The light grey background appears only while the row is in the checked state.
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(Color.LTGRAY));
		container.setBackgroundDrawable(d);
		container.setOrientation(orientation);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams params;

		if (orientation == LinearLayout.VERTICAL) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 5dp of padding
			int pixels = context.getResources().getDisplayMetrics().densityDpi;
			// Converts 5dp to pixels with integer division, for example 320 dpi gives 5*320/160 =
			// 10 px and 120 dpi gives 600/160 = 3 px.
			pixels = ((5 * pixels) / DisplayMetrics.DENSITY_DEFAULT);
			container.setPadding(pixels, pixels, pixels, pixels);
		}
		else {
			// Each value column starts at 200 px and shares the spare width equally through weight
			// 1.
			params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		}

		for (int i = 0; i < destination.columns.size(); i++) {
			TextView textView = new TextView(context);

			container.addView(textView, params);
		}

		return container;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewGroup container = (ViewGroup) view;
		// Child i is bound to destination.columns at i, so the column list must not change between
		// newView and bindView.
		for (int i = 0; i < container.getChildCount(); i++) {

			TextView textView = (TextView) container.getChildAt(i);
			String columnName = destination.columns.get(i);
			String value = cursor.getString(cursor.getColumnIndex(columnName));
			if (orientation == LinearLayout.VERTICAL) {
				// The column name is bold, followed by the destination's separator and the value,
				// all rendered as HTML.
				textView.setText(Html.fromHtml("<b>" + columnName + "</b>" + destination.separator + value));
			}
			else {
				textView.setText(value);
			}
		}
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {

		// The whole current row is returned as text, as produced by
		// DatabaseUtils.dumpCurrentRowToString.
		return DatabaseUtils.dumpCurrentRowToString(cursor);
	}

}
