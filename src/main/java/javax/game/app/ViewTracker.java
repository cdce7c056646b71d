/*
 * Passes every TextView, including subclasses such as EditText and Button, to the bridge for
 * styling; all other views are ignored.
 */
package javax.game.app;

import android.view.View;
import android.widget.TextView;

/**
 * Receives the views that the screen items create, and gives their text the shared style of the
 * host.
 */
public final class ViewTracker {

	public final void track(View view) {
		if (view instanceof TextView) {
			Display.bridge.styleTextView((TextView) view);
		}
	}
}
