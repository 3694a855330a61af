/*
 * Runs a ConfUpdater's whole download-and-install sequence by calling performUpdate from run, on
 * whatever thread executes this task.
 */
package com.selbelix.engine.conf;

import com.selbelix.engine.helpers.PayloadThread;

public final class ConfUpdateTask extends PayloadThread
{
    public ConfUpdateTask(ConfUpdater owner)
    {
    	this.owner = owner;
    }
    
    @Override
    public final void run()
    {
    	owner.performUpdate();
    }
    
    final ConfUpdater owner;
}
