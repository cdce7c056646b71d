package com.tordetix.droid.activity.galvafen;

import javax.game.ui.l;
import javax.game.ui.m;

final class ExitDialogListener
        implements m {
    final MacaqueActivity activity;

    ExitDialogListener(MacaqueActivity paramMacaqueActivity) {
        this.activity = paramMacaqueActivity;
    }

    @Override
    public final void a(l paramMenuItem) {
        // Matches by label text, which must equal the confirm label in showExitDialog; other
        // commands do nothing.
        if ("确认".equals(paramMenuItem.b()))
            this.activity.finish();
    }
}
