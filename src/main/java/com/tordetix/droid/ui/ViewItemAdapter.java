package com.tordetix.droid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class ViewItemAdapter extends FilterableArrayAdapter {

	ViewItemAdapter(CheckBoxChoice caret, Context ctx, int idx) {
		super(ctx, idx);
	}

	@Override
	public final View getView(int index, View currentItemView, ViewGroup parent) {
		// Each item is itself a View (a check box), so it is returned as the row and
		// currentItemView is ignored.
		return (View) getItem(index);
	}
}
