/*
 * Single-choice item: a vertical layout with a title above a radio group holding one button per
 * choice. Each button's id is set to its child index when it is added, so checked ids also serve
 * as indices for getSelectedIndex, getSelectedFlags and setSelectedFlags. The first button added
 * is checked, so a group with at least one choice starts with index 0 selected.
 */
package com.tordetix.droid.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import javax.game.app.Display;

public final class RadioChoice extends ChoiceItem {
	private RadioGroup radioGroup;
	private Display owner;

	/**
	 * Builds the title and the radio group views.
	 */
	private RadioChoice(String label) {
		super(label);

		radioGroup = new RadioGroup(Display.context);
		radioGroup.setOrientation(LinearLayout.VERTICAL);
		radioGroup
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		titleView = new TextView(Display.context);
		titleView.setText(label);
		Display.bridge.styleTextView(titleView);

		container = new LinearLayout(Display.context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		container.addView(titleView);
		container.addView(radioGroup);

	}

	public RadioChoice(String label, String[] choices) {
		this(label);

		// A null choice throws NullPointerException, and any buttons added before it stay in the
		// group.
		for (String value : choices) {
			int pos = radioGroup.getChildCount();
			int max = radioGroup.getChildCount();

			if ((pos < 0) || (pos > max)) {
				throw new IndexOutOfBoundsException();
			}

			if (value == null) {
				throw new NullPointerException();
			}

			RadioButton radioButton = new RadioButton(Display.context);
			// The id equals the insert position, so the third choice gets id 2.
			radioButton.setId(radioGroup.getChildCount());
			radioButton.setText(value);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			radioGroup.addView(radioButton, pos, params);
			Display.bridge.styleTextView(radioButton);

			// Only the first button is checked here, so a non-empty group starts with a selection.
			if (radioGroup.getChildCount() == 1) {
				RadioButton button = (RadioButton) radioGroup.getChildAt(0);
				radioGroup.check(button.getId());
			}
		}
	}

	@Override
	public final int getSelectedFlags(boolean[] state) {
		// Sets only the checked index in state and leaves the other entries unchanged. It returns
		// that index, not a count, so state must be longer than that index.
		state[radioGroup.getCheckedRadioButtonId()] = true;
		return radioGroup.getCheckedRadioButtonId();
	}

	/**
	 * The id of the checked button is its index.
	 */
	@Override
	public final int getSelectedIndex() {
		return radioGroup.getCheckedRadioButtonId();
	}

	private TextView titleView;
	private LinearLayout container;

	@Override
	public final View getView() {
		return container;
	}

	@Override
	public final void render(Display display, ViewGroup parent) {
		owner = display;
	}

	@Override
	public final int size() {
		return radioGroup.getChildCount();
	}

	@Override
	public final void setSelectedFlags(boolean[] userSet) {
		boolean found = false;
		int trueLocation = -1;

		// Example: {false, true, true} selects index 1; an array that is all false or empty
		// selects 0.
		for (int i = 0; i < userSet.length; i++) {
			if (userSet[i]) {
				found = true;
				trueLocation = i;
				break;
			}
		}

		if (!found) {
			trueLocation = 0;
		}

		// check takes a button id; because ids are indices, this selects the button at
		// trueLocation.
		radioGroup.check(trueLocation);
	}
}
