/*
 * Forwards each received broadcast to GcmIntentService in this package and starts it as a wakeful
 * service, so the device stays awake until the service finishes. It then reports success to the
 * sender.
 */
package com.selbelix.engine.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands each one to GcmIntentService under a wake lock, which the
 * service releases through completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Names the service explicitly and reuses the received intent, so the message extras
		// travel with it.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
