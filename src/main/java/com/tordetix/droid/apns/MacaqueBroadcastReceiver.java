/*
 * Turns a push-service broadcast carrying a "data" text extra into a status-bar notification that
 * opens MacaqueActivity when tapped.
 */
package com.tordetix.droid.apns;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordetix.droid.activity.galvafen.MacaqueActivity;

public class MacaqueBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Only broadcasts with this action are handled; any other action is ignored.
		if (action.equals("com.apnsd.APNService.NOTIFICATION")) {

			String message = intent.getStringExtra("data");

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			long when = System.currentTimeMillis();
			Intent targetIntent = new Intent(context, MacaqueActivity.class);
			// Tapping the notification fires this pending intent, which launches MacaqueActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					targetIntent, 0);
			Notification notification = new Notification(2130837504,
					"明珠西游", when);

			notification.defaults = Notification.DEFAULT_VIBRATE;
			notification.setLatestEventInfo(context, "明珠西游消息提示", message,
					contentIntent);

			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults = Notification.DEFAULT_ALL;

			// The notification id is fixed at 0, so each new message replaces the one shown before
			// rather than adding another.
			notificationManager.notify(0, notification);
		}

	}

}
