/*
 * Keeps a set of check buttons in step with an ordered list of selected tag strings, which each
 * button carries as its tag. Every change rebuilds the list and then re-checks all buttons from
 * it. In radio mode only one value may stay selected, and an exclusive value always stands alone.
 */
package com.lanrolor.survey.common;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SCompoundGroup implements CompoundButton.OnCheckedChangeListener {
	private List<CompoundButton> mButtons = new ArrayList<CompoundButton>();
	private boolean radio;
	private List<String> selectedInOrder = new ArrayList<String>();
	/**
	 * Held by reference, not copied, whereas the initial checked values are copied into
	 * selectedInOrder.
	 */
	private List<String> exclusives;

	public SCompoundGroup(boolean radio, List<String> checked,
			List<String> exclusives) {
		this.radio = radio;
		this.exclusives = exclusives;
		selectedInOrder.addAll(checked);
	}

	public SCompoundGroup(String id) {
		this(true, id != null ? Arrays.asList(id) : Collections
				.<String> emptyList(), Collections.<String> emptyList());
	}

	public void addCompound(CompoundButton button) {
		mButtons.add(button);
		button.setChecked(selectedInOrder.contains(button.getTag()));
		button.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final String val = (String) buttonView.getTag();
		if (isChecked) {
			// Example with exclusives ["99"] and selection ["1","2"]: checking "99" leaves ["99"],
			// and then checking "3" removes "99" and leaves ["3"].
			if (radio || exclusives.contains(val))
				selectedInOrder.clear();
			else
				selectedInOrder.removeAll(exclusives);
			selectedInOrder.add(val);
		} else {
			selectedInOrder.remove(buttonView.getTag());
		}

		// The listener is detached while each button is set, so that setChecked does not call
		// onCheckedChanged again.
		for (CompoundButton b : mButtons) {
			b.setOnCheckedChangeListener(null);
			b.setChecked(selectedInOrder.contains(b.getTag()));
			b.setOnCheckedChangeListener(this);
		}
	}

	public List<String> getSelectedInOrder() {
		return selectedInOrder;
	}
}
