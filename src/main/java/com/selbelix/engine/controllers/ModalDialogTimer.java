/*
 * DelayedTask built with a delay in milliseconds whose run marks its ModalDialog shown, releasing
 * any pending dismiss.
 */
package com.selbelix.engine.controllers;

import com.selbelix.engine.helpers.DelayedTask;

final class ModalDialogTimer extends DelayedTask
{
	final ModalDialog dialog;
	
	ModalDialogTimer(ModalDialog md, int delay)
	{
		super(delay);
		dialog = md;
	}
	
	public final void run()
	{
		dialog.markShown();
	}
}
