package javax.game.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import javax.game.app.Display;

/**
 * The builder collects the title, message and buttons. The dialog itself is created only in createView.
 */
public final class Alert extends Screen {

	private long timeout = 3000L;
	private Thread creatorThread;
	private AlertType alertType;
	private String text;
	private Image image;
	private String title;
	private AlertDialog.Builder builder;
	private android.app.AlertDialog dialog;

	public Alert(String title, String text, final AlertType aType) {
		this.creatorThread = Thread.currentThread();
		this.title = title;
		this.text = text;
		this.image = null;
		this.alertType = aType;
		this.builder = new android.app.AlertDialog.Builder(Display.activity);
		// Null title and text are simply left unset on the builder.
		if (this.title != null) {
			this.builder.setTitle(this.title);
		}
		if (this.text != null) {
			this.builder.setMessage(this.text);
		}
		if (this.image != null) {
			this.builder.setIcon(new BitmapDrawable(this.image.getBitmap()));
		}
		this.builder.setCancelable(true);
	}

    @Override
    public View getView() {
        return null;
    }

    /**
     * The value is only stored here.
     */
    public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}

    @Override
    public final void addCommand(MenuItem menuItem) {

        // keep the commands sorted by priority
        boolean found = false;
        // Inserts before the first command whose priority is larger. Commands with equal values
        // therefore keep the order in which they were added.
        for(int i=0; i<this.commands.size(); i++) {
            MenuItem m = (MenuItem) commands.elementAt(i);
            if(m.getPriority() > menuItem.getPriority()) {
                found = true;
                commands.insertElementAt(menuItem, i);
                break;
            }
        }
        if(!found) this.commands.addElement(menuItem);

		// The builder holds one button per slot, so a later command of the same kind replaces the
		// earlier button.
		switch (menuItem.getCommandType()) {
			case 1:
			case 2:
			case 3:
				this.builder.setNegativeButton(menuItem.getLabel(), new NegativeButtonListener(this, menuItem));
				break;
			case 9:
				this.builder.setNeutralButton(menuItem.getLabel(), new NeutralButtonListener(this, menuItem));
				break;
			default:
				this.builder.setPositiveButton(menuItem.getLabel(), new PositiveButtonListener(this, menuItem));
				break;
		}
	}

    @Override
    public final void createView(Display display) {
		this.dialog = this.builder.create();
		// This overrides the setCancelable(true) set on the builder, so the dialog closes only
		// through its buttons.
		this.dialog.setCancelable(false);
	}

	/**
	 * Returns null until createView has been called.
	 */
	public final Dialog getDialog() {
		return this.dialog;
	}
}
