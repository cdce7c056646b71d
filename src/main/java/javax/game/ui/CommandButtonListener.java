package javax.game.ui;

import android.view.View;

/**
 * Forwards the command of a TextScreen button to the screen's itemListener.
 */
final class CommandButtonListener implements View.OnClickListener {
	final TextScreen screen;
	final MenuItem command;

	CommandButtonListener(TextScreen screen2, MenuItem command2) {
		this.screen = screen2;
		this.command = command2;
	}

	@Override
	public final void onClick(View view) {
		this.screen.itemListener.onItemChosen(this.command);
	}
}
