/*
 * Host services the ui items use: posting runnables, looking up ids, and styling text views.
 */
package com.tordetix.droid.ui;

import android.os.Handler;
import android.widget.TextView;

public interface UiBridge {
	void post(Runnable action);
	void removeCallback(Runnable action);
	Handler getHandler();
	int findId(String name);
	void styleTextView(TextView view);
}
