/*
 * Alert.addCommand attaches this to the negative button for command types 1, 2 and 3; a click
 * passes its command to the alert's itemListener.
 */
package javax.game.ui;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener {
	final Alert alert;
	final MenuItem command;

	NegativeButtonListener(Alert alert, MenuItem command) {
		this.alert = alert;
		this.command = command;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.alert.itemListener.onItemChosen(this.command);
	}
}
