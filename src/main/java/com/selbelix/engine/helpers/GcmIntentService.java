/*
 * Posts a status-bar notification for each incoming message that has extras and whose type string
 * from the library call is "gcm". The notification shows the "alert" extra as its text and opens
 * SplashScreenController when tapped. Every intent, posted or not, is then handed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.selbelix.engine.helpers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.controllers.SplashScreenController;

public class GcmIntentService extends IntentService
{
	/**
	 * Shared by all instances and raised after each post, so every notification gets a new id and
	 * does not replace an earlier one still shown.
	 */
	public static int notificationId = 1;
	private NotificationManager notificationManager;
	
	public GcmIntentService()
	{
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		com.google.android.gms.b.a.a(this);
		String messageType = com.google.android.gms.b.a.a(intent);
		
		// Intents of any other type, or with no extras, post nothing but still reach the
		// completion call below.
		if (!extras.isEmpty() && "gcm".equals(messageType))
		{
			String message = extras.getString("alert");
			notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenController.class), 0);
			
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			    .setSmallIcon(DrawableIds.ic_launcher)
			    .setContentTitle(getString(StringResourceIds.app_name))
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			    .setContentText(message);
			
			mBuilder.setContentIntent(contentIntent);
			notificationManager.notify(notificationId, mBuilder.build());
			
			++notificationId;
		}
		
		// Runs on both branches so the wakeful start of this intent is always completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
