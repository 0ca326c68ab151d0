/*
 * Broadcast receiver that builds and posts a status-bar notification from intent extras when its
 * broadcast arrives. The extras under the string constants supply the title, text, icon resource
 * and notification id. Tapping the notification opens EoUnityPlayerActivity and dismisses it. The
 * static Sound and Vibrate settings are shared across the process and are read only when a
 * notification is delivered.
 */
package com.midavex.etherlords.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.midavex.etherlords.EoUnityPlayerActivity;

public class DelayedNotification extends BroadcastReceiver
{
	public static final String LOG_TAG = "DelayedNotification";
	public static final String TITLE = "com.midavex.etherlords.TITLE";
	public static final String TEXT = "com.midavex.etherlords.TEXT";
	public static final String TAG = "com.midavex.etherlords.TAG";
	public static final String ID = "com.midavex.etherlords.ID";
	public static final String ICON = "com.midavex.etherlords.ICON";
	/**
	 * Vibration length in milliseconds; zero or less means no vibration.
	 */
	public static long Vibrate = 0;
	public static boolean Sound = false;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String title = intent.getStringExtra(TITLE);
		String text  = intent.getStringExtra(TEXT);
		// 0 when the extra is absent, which selects the application icon below.
		int icon   = intent.getIntExtra(ICON, 0);
		// 0 when absent; a later notification with the same id replaces the one on screen.
		int id   = intent.getIntExtra(ID, 0);
		// With request code 0 and no flags, every notification reuses the same PendingIntent for
		// the activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, EoUnityPlayerActivity.class), 0);
		
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(text);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
					.setContentIntent(contentIntent)
					.setContentTitle(title)
					.setContentText(text)
					.setStyle(bigTextStyle)
					.setAutoCancel(true);
		
		if(icon != 0) {
			Log.i(LOG_TAG, "using icon from resources");
			builder.setSmallIcon(icon);
		}
		else { 
			Log.i(LOG_TAG, "using default icon");
			builder.setSmallIcon(context.getApplicationInfo().icon);
		}

		if(Sound)
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// Only a positive value sets a vibration pattern: no delay, then Vibrate milliseconds on.
		if(Vibrate > 0)
			builder.setVibrate(new long[]{0, Vibrate});

		builder.setStyle(bigTextStyle);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	}
}
