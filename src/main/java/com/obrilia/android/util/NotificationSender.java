/*
 * Posts a status-bar notification that opens activityClass when tapped, using the legacy
 * Notification fields and setLatestEventInfo.
 */
package com.obrilia.android.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obrilia.android.core.AppEnvironment;

public class NotificationSender {
	public static <T extends Activity> void sendNotification(Context ctx, int tickIconID, String tickText, 
			Class<T> activityClass, String contentTitle, String contentText, int uniqNotifyId)
	{
		Context context = ctx;
		// A null ctx falls back to the application-wide context from AppEnvironment.
		if(ctx == null)
		{
			context = AppEnvironment.getContext();
		}
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification();
		notification.icon = tickIconID;
		notification.tickerText = tickText;
		notification.when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, activityClass); 
		// Request code 0 and flags 0 mean an existing PendingIntent for the same activity intent
		// is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		// Posting again with the same uniqNotifyId replaces the shown notification instead of
		// adding another.
		nm.notify(uniqNotifyId, notification);
	}
}
