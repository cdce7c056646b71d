package javax.game.ui;

import android.content.DialogInterface;

/**
 * Forwards the chosen command to the alert's itemListener. The button index is ignored.
 */
final class PositiveButtonListener implements DialogInterface.OnClickListener {
	final Alert alert;
	final MenuItem command;

	PositiveButtonListener(Alert alert2, MenuItem command2) {
		this.alert = alert2;
		this.command = command2;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.alert.itemListener.onItemChosen(this.command);
	}
}
