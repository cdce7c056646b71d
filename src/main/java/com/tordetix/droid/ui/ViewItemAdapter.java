package com.tordetix.droid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class ViewItemAdapter extends FilterableArrayAdapter {

	ViewItemAdapter(CheckBoxChoice owner, Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Each item is itself a View (a check box), so it is returned as the row and
		// convertView is ignored.
		return (View) getItem(position);
	}
}
