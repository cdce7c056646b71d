/*
 * Checks under Robolectric that a broadcast with the push action and a "data" extra ends up as
 * notification 0. The notification's text must be the extra, and tapping it must open
 * MacaqueActivity.
 */
package com.tordetix.droid.apns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tordetix.droid.activity.galvafen.MacaqueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MacaqueBroadcastReceiverTest {
	@Test
	public void pushBroadcastBecomesANotificationOpeningTheGame() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.apnsd.APNService.NOTIFICATION").putExtra("data", "hello"));
		// Broadcasts are delivered on the main looper, so it must be idled before the notification
		// manager is inspected, or the notification would not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver is expected to post under notification id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("hello", shadowOf(notification).getContentText());
		assertEquals(2130837504, notification.icon);
		// getSavedIntent gives back the Intent the PendingIntent was built from, so its component
		// shows which activity a tap starts.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MacaqueActivity.class.getName(), opened.getComponent().getClassName());
	}
}
