/*
 * The base of every screen. Subclasses build their view in createView and return it from getView,
 * while the base keeps the title, the commands in the order added, the listener, the manager it is
 * attached to and a previous link.
 */
package javax.game.ui;

import android.view.View;

import java.util.Vector;

import javax.game.app.Display;

/**
 * Something that the ScreenManager shows: it builds its view on the host in createView and keeps
 * the commands and the listener that receives them.
 */
public abstract class Displayable {

	Displayable previous;

	ScreenManager manager;

	protected Vector commands = new Vector();

	ItemListener itemListener;

	String title;

	/**
	 * Null detaches the screen.
	 */
	public void attach(ScreenManager screenManager) {
		this.manager = screenManager;
	}

	public abstract void createView(Display host);

	public abstract View getView();

	/**
	 * True while the screen is attached and current.
	 */
	public boolean isShown() {
		return this.manager != null && this.manager.getCurrent() == this;
	}

	public void addCommand(MenuItem menuItem) {
		// Commands build up in the order added, and adding the same one twice keeps both.
		this.commands.addElement(menuItem);
	}

	public void setListener(ItemListener listener) {
		this.itemListener = listener;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * The screen height, also before the view exists.
	 */
	public int getHeight() {
		return Display.activity.getResources().getDisplayMetrics().heightPixels;
	}
}
