package com.tordetix.droid.apns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordetix.droid.activity.galvafen.MacaqueActivity;

public class MacaqueBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only the push-notification action is handled; any other broadcast is ignored.
		String action = intent.getAction();
		if (action.equals("com.apnsd.APNService.NOTIFICATION")) {

			String message = intent.getStringExtra("data");

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			long when = System.currentTimeMillis();
			Intent targetIntent = new Intent(context, MacaqueActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					targetIntent, PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = new Notification.Builder(context);
			// Android 8 and later show a notification only on a channel.
			if (Build.VERSION.SDK_INT >= 26) {
				notificationManager.createNotificationChannel(new NotificationChannel("push", "push",
						NotificationManager.IMPORTANCE_DEFAULT));
				builder.setChannelId("push");
			}
			Notification notification = builder.setSmallIcon(2130837504)
					.setTicker("明珠西游").setWhen(when)
					.setContentTitle("明珠西游消息提示").setContentText(message)
					.setContentIntent(contentIntent).build();

			notification.defaults = Notification.DEFAULT_VIBRATE;

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// DEFAULT_ALL replaces the vibrate-only default set above, so sound, vibration and
			// lights all use the system defaults.
			notification.defaults = Notification.DEFAULT_ALL;

			// Id 0 is reused for every message, so a new message replaces the previous one instead
			// of stacking.
			notificationManager.notify(0, notification);
		}

	}

}
