package com.tordetix.droid.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import javax.game.app.Display;

/**
 * Multiple-choice item showing a title above a list of check boxes.
 */
public final class CheckBoxChoice extends ChoiceItem {
	private FilterableArrayAdapter adapter;

	private int checkBoxCount = 0;

	private int selectedIndex = -1;

	private Display owner;
	/**
	 * The list view to handle selections within.
	 */
	private ListView listView;

	/**
	 * Builds the title and the list views.
	 */
	private CheckBoxChoice(String label) {
		super(label);

		// Display.context and Display.bridge must be set before any choice is built.
		listView = new ListView(Display.context);
		adapter = new ViewItemAdapter(this, Display.context, Display.bridge.findId("layout.textviewcontent"));
		listView.setAdapter(adapter);
		titleView = new TextView(Display.context);
		Display.bridge.styleTextView(titleView);

		container = new LinearLayout(Display.context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView.setText(label);

		container.addView(titleView);
		container.addView(listView);
	}

	/**
	 * Creates the item with one check box per choice.
	 */
	public CheckBoxChoice(String label, String[] choices) {
		this(label);

		for (int i=0; i<choices.length; i++) {
			String value = choices[i];
			// Each choice is appended at the end, so list order matches the choices array.
			int pos = checkBoxCount;

			if ((pos < 0) || (pos > checkBoxCount))
				throw new IndexOutOfBoundsException();

			// A null choice throws before its box is created; the boxes already added stay in the
			// list.
			if (value == null)
				throw new NullPointerException();

			CheckBox checkBox = new CheckBox(Display.context);
			checkBox.setText(value);

			// The check boxes themselves are the adapter items; ViewItemAdapter returns them
			// directly as row views.
			adapter.insert(checkBox, pos);
			checkBoxCount++;
			adapter.notifyDataSetChanged();
		}
	}
	
	private TextView titleView;
	private LinearLayout container;

	/**
	 * <p>
	 * Marks the check box at the given index as selected.
	 * </p>
	 * 
	 * @param index
	 *            The index within the list view to be selected.
	 */
	private void selectItem(int index) {
		CheckBox box = (CheckBox)adapter.getItem(index);
		box.setChecked(true);
	}

	/**
	 * <p>
	 * Fills the passed boolean array with the selection state of each check
	 * box and returns how many are selected.
	 * </p>
	 * 
	 * @param state
	 *            The boolean array to store the multi-choice list selection
	 *            status within.
	 */
	@Override
	public final int getSelectedFlags(boolean[] state) {
		int selectedAmount = 0;

		if (state == null)
			throw new NullPointerException();

		// state may be longer than the number of boxes; the extra slots are cleared to false.
		if (state.length < checkBoxCount)
			throw new IllegalArgumentException();

		for (int i = 0; i < state.length; i++) {
			state[i] = (i < checkBoxCount) ? ((CheckBox) adapter.getItem(i))
					.isChecked() : false;
			if (state[i])
				selectedAmount++;
		}

		return selectedAmount;
	}

	/**
	 * A multiple choice has no single selection, so this stays -1.
	 */
	@Override
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public final View getView() {
		return container;
	}

	@Override
	public final void render(Display display, ViewGroup parent) {
		owner = display;
	}

	/**
	 * <p>
	 * Returns the number of entries in the list.
	 * </p>
	 */
	@Override
	public final int size() {
		return adapter.getCount();
	}

	/**
	 * <p>
	 * Selects the first check box flagged in the passed array, or the first
	 * check box if none is flagged.
	 * </p>
	 * 
	 * @param userSet
	 *            The boolean array telling which entry to select.
	 */
	@Override
	public final void setSelectedFlags(boolean[] userSet) {
		if (userSet == null)
			throw new NullPointerException();

		if (userSet.length < checkBoxCount)
			throw new NullPointerException();

		if (checkBoxCount == 0)
			return;

		int trueLocation = -1;

		// Only the first checkBoxCount flags are read; the first true one wins.
		for (int i = 0; i < checkBoxCount; i++) {
			if (userSet[i]) {
				trueLocation = i;
				break;
			}
		}

		// With no flag set, the first box is selected. Earlier selections are not cleared, so
		// several boxes can end up selected.
		if (trueLocation == -1) {
			trueLocation = 0;
		}

		selectItem(trueLocation);
	}

}
