/*
 * Shows a composite question by adding one child question fragment per subquestion into
 * question_list_container, and keeps those children in fragmentList. The next menu item asks every
 * child to save and moves on only when none of them reports a message; otherwise it shows their
 * messages, each labelled with its subquestion title. When the view is torn down, all children are
 * removed in one transaction.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.survey.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionListFragment extends QuestionFragment {
	/**
	 * saveAnswer pairs index i of this list with subquestion i to label messages, so the list must
	 * follow subquestion order.
	 */
	private List<QuestionFragment> fragmentList;

	/**
	 * Children are built only on a fresh start. On restore, the fragment manager re-adds the
	 * fragments it already holds, and fragmentList takes them back in their order.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			this.fragmentList = new ArrayList();

			FragmentManager fm = getFragmentManager();
			// Queues one pop for each back-stack entry present before the children are added.
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				fm.popBackStack();
			}
			// Each child is built with inList true and added in its own transaction, so long
			// unique or multiple-choice subquestions may become InListQuestionFragment.
			for (int i = 0; i < this.mQuestion.getSubquestions().size(); i++) {
				QuestionFragment fragment = QuestionFragmentFactory
						.getQuestionFragment(this.mQuestion
								.getSubquestions().get(i), true);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(R.id.question_list_container, fragment);

				this.fragmentList.add(fragment);

				ft.commit();
			}
		} else {
			this.fragmentList = new ArrayList();
			for (Fragment fragment : getFragmentManager().getFragments()) {
				if (fragment.getId() == R.id.question_list_container)
					this.fragmentList.add((QuestionFragment) fragment);
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_list, null);
		return view;
	}

	/**
	 * Only menu_next is handled here; every other item goes to the parent.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_next) {
			String message = saveAnswer();
			if (message == null)
				readToNext();
			else
				showAlert(message);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Every child is asked to save, even after one fails. Example: if children 0 and 2 return "A"
	 * and "C", the result is "<br><b>title0</b>: A<br><b>title2</b>: C".
	 */
	public String saveAnswer() {
		String message = "";
		for (int i = 0; i < this.fragmentList.size(); i++) {
			String tmpMessage = this.fragmentList.get(i)
					.saveAnswer();
			if (tmpMessage != null) {
				message = message
						+ "<br><b>"
						+ this.mQuestion.getSubquestions()
								.get(i).getTitle() + "</b>: " + tmpMessage;
			}
		}
		// When no child returned a message, the empty string becomes null, the success value that
		// onOptionsItemSelected checks before advancing.
		if (TextUtils.isEmpty(message)) {

			message = null;
		}

		return message;
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Any exception from the removal is printed and dropped, so view teardown still completes.
		try {
			removeAllFragmentsFromTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every child in fragmentList within a single transaction.
	 */
	private void removeAllFragmentsFromTransaction() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		for (int i = 0; i < this.fragmentList.size(); i++) {
			ft.remove(this.fragmentList.get(i));
		}
		ft.commit();
	}
}
