/*
 * Finishes the activity when the exit alert's confirm item is chosen.
 */
package com.tordetix.droid.activity.galvafen;

import javax.game.ui.ItemListener;
import javax.game.ui.MenuItem;

final class ExitDialogListener
        implements ItemListener {
    final MacaqueActivity activity;

    ExitDialogListener(MacaqueActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemChosen(MenuItem item) {
        // Labels are compared as text, so this literal must match the one used in showExitDialog.
        // Any other item does nothing here.
        if ("确认".equals(item.getLabel()))
            this.activity.finish();
    }
}
