/*
 * Collects items by index and commands by adding them, then turns them into Android views once.
 * createView renders each item into a vertical LinearLayout, adds one tracked Button per command
 * wired through CommandButtonListener, and wraps the column in a ScrollView. getView returns that
 * ScrollView from then on.
 */
package javax.game.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import javax.game.app.Display;

/**
 * A form: its items are stacked in a scrolling column, followed by one button per command.
 */
public class TextScreen extends Screen {

	private Vector items = new Vector();

	private ScrollView view;

	public TextScreen(String title) {
		this.title = title;
	}

	/**
	 * Returns the index of the item.
	 */
	public int addItem(Item item) {
		this.items.addElement(item);
		// Items are only appended or replaced, never removed, so a returned index stays valid for
		// getItem and setItem.
		return this.items.size() - 1;
	}

	/**
	 * A command, shown as a button.
	 */
	public void addItem(MenuItem menuItem) {
		addCommand(menuItem);
	}

	public void setCallback(ItemListener listener) {
		setListener(listener);
	}

	public Item getItem(int index) {
		return (Item) this.items.elementAt(index);
	}

	public void setItem(int index, Item item) {
		// Once the view exists, a replacement item is not shown, since createView never rebuilds
		// it.
		this.items.setElementAt(item, index);
	}

	/**
	 * The views are built once, on the first show, and kept.
	 */
	@Override
	public void createView(Display host) {
		if (this.view != null) {
			return;
		}
		LinearLayout layout = new LinearLayout(host.getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < this.items.size(); i++) {
			Item item = (Item) this.items.elementAt(i);
			item.render(host, layout);
			layout.addView(item.getView());
		}
		for (int i = 0; i < this.commands.size(); i++) {
			MenuItem command = (MenuItem) this.commands.elementAt(i);
			Button button = new Button(host.getActivity());
			button.setText(command.getLabel());
			button.setOnClickListener(new CommandButtonListener(this, command));
			Display.viewTracker.track(button);
			layout.addView(button);
		}
		this.view = new ScrollView(host.getActivity());
		// The column is as wide as the scroll view and as tall as its content, so it scrolls once
		// it outgrows the screen.
		this.view.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public View getView() {
		return this.view;
	}
}
