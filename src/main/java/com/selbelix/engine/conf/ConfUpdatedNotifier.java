/*
 * Delivers a successful update: run passes the stored Boolean to the owner's listener as the
 * changed flag, and does nothing when no listener is set.
 */
package com.selbelix.engine.conf;

import com.selbelix.engine.helpers.DelayedTask;

final class ConfUpdatedNotifier extends DelayedTask
{
    ConfUpdatedNotifier(ConfUpdater owner, Object data)
    {
    	super(data);
    	this.owner = owner;
    }
    
    public final void run()
    {
    	if(owner.listener != null)
    	{
    		owner.listener.onConfUpdated(owner, (Boolean)data);
    	}
    }
    
    final ConfUpdater owner;
}
