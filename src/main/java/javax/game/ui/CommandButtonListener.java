/*
 * Each instance ties one button to one command. A click passes that command to the listener the
 * screen holds at click time, so a listener set later still receives it.
 */
package javax.game.ui;

import android.view.View;

/**
 * Forwards the command of a TextScreen button to the screen's itemListener.
 */
final class CommandButtonListener implements View.OnClickListener {
	final TextScreen screen;
	final MenuItem command;

	CommandButtonListener(TextScreen screen, MenuItem command) {
		this.screen = screen;
		this.command = command;
	}

	@Override
	public final void onClick(View view) {
		this.screen.itemListener.onItemChosen(this.command);
	}
}
