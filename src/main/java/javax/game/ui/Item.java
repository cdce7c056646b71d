/*
 * Base for form items: holds an optional label, and each subclass builds its Android view in
 * render and returns it from getView.
 */
package javax.game.ui;

import android.view.View;
import android.view.ViewGroup;

import javax.game.app.Display;

public abstract class Item {

	private String label;

    protected Item() {}

	protected Item(String label) {
		this.label = label;
	}

    public abstract View getView();

    public void setLabel(String label) {
		this.label = label;
	}

	public abstract void render(final Display display, final ViewGroup parent);

    public String getLabel() { return this.label; }
}
