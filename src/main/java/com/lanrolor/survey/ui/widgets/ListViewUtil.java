package com.lanrolor.survey.ui.widgets;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for lists nested in a scrolling view.
 */
public final class ListViewUtil {

	private ListViewUtil() {
	}

	/**
	 * Gives the list a fixed height holding all its rows (headers included) and dividers, so it
	 * needs no scrolling of its own inside a ScrollView. Rows are measured against the screen
	 * width, since the list may not be laid out yet.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int widthSpec = MeasureSpec.makeMeasureSpec(listView.getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			height += item.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
