/*
 * Shows contacts as a list of checkboxes. The checked ones are kept in a set of Contact objects
 * rather than positions, so checks survive row recycling and scrolling, and getSelectedContacts
 * hands out that live set.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Contact;

import java.util.HashSet;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> implements CompoundButton.OnCheckedChangeListener {
	private LayoutInflater mInflater;
	private HashSet<Contact> mSelectedContacts;

	public ContactAdapter(List<Contact> items, Context context) {
		super(context, 0, items);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedContacts = new HashSet<Contact>();
	}

	public HashSet<Contact> getSelectedContacts() {
		return mSelectedContacts;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_contact, null);
			((CheckBox) convertView).setOnCheckedChangeListener(this);
		}

		Contact item = getItem(position);
		// The tag must be set before setChecked. On a recycled box, setChecked can fire
		// onCheckedChanged, and the listener has to read the contact now shown, not the one the
		// view held before.
		convertView.setTag(item);
		((CheckBox) convertView).setText(item.getName());
		((CheckBox) convertView).setChecked(mSelectedContacts.contains(item));

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Contact item = (Contact) buttonView.getTag();

		// Add and remove follow HashSet rules, so checking a contact twice stores it once.
		if (buttonView.isChecked())
			mSelectedContacts.add(item);
		else
			mSelectedContacts.remove(item);
	}
}
