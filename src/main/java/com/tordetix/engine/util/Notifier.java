/*
 * Posts a short toast to the main looper, so show may be called from any thread. The text appears
 * later, after show has returned.
 */
package com.tordetix.engine.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import javax.game.app.Display;

/**
 * Shows a short notice to the player (script import 13321) as a toast on the UI thread.
 */
public final class Notifier {

	public static void show(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(Display.context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
