/*
 * Click handler that calls ModalDialog.decline, passing a cancel press on to the dialog's
 * listener.
 */
package com.selbelix.engine.controllers;

import android.view.View;

final class ModalCancelClickListener implements View.OnClickListener 
{
	final ModalDialog dialog;
	
	ModalCancelClickListener(ModalDialog md)
	{
		dialog = md;
	}
	
	public final void onClick(View v)
	{
		dialog.decline();
	}
}
