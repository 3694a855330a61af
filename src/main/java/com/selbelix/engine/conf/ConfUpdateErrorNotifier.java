/*
 * Delivers a failed update: run hands the stored data, which must be a Throwable, to the owner's
 * listener if one is set, then logs a confUpdateError analytics event with its toString even when
 * no listener exists.
 */
package com.selbelix.engine.conf;

import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.DelayedTask;

import java.util.Locale;

final class ConfUpdateErrorNotifier extends DelayedTask
{
    ConfUpdateErrorNotifier(ConfUpdater owner, Object data)
    {
    	super(data);
    	this.owner = owner;
    }
    
    public final void run()
    {
    	if(owner.listener != null)
    	{
    		owner.listener.onConfUpdateError(owner, (Throwable)data);
    	}
    	
   	 	Analytics.getInstance().logEvent("confUpdateError", String.format(Locale.US, "%s", ((Throwable)data).toString()));
    }
    
    final ConfUpdater owner;
}
