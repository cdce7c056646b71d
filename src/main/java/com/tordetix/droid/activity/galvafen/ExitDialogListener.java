package com.tordetix.droid.activity.galvafen;

import javax.game.ui.ItemListener;
import javax.game.ui.MenuItem;

final class ExitDialogListener
        implements ItemListener {
    final MacaqueActivity activity;

    ExitDialogListener(MacaqueActivity paramMacaqueActivity) {
        this.activity = paramMacaqueActivity;
    }

    @Override
    public final void onItemChosen(MenuItem paramMenuItem) {
        // Matches by label text, which must equal the confirm label in showExitDialog; other
        // commands do nothing.
        if ("确认".equals(paramMenuItem.getLabel()))
            this.activity.finish();
    }
}
