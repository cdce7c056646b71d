/*
 * Checks that WebActivity loads the page given in its "url" extra.
 */
package com.tordetix.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	@Test
	public void loadsTheUrlExtra() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("url", "http://127.0.0.1/pay");
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The WebView is found as the first child of the first child of the content view, so a
		// change to that layout breaks this lookup.
		WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// Robolectric's WebView shadow records the last loadUrl argument.
		assertEquals("http://127.0.0.1/pay", shadowOf(web).getLastLoadedUrl());
	}
}
