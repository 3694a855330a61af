/*
 * Click handler that calls ModalDialog.confirm, passing a confirm press on to the dialog's
 * listener.
 */
package com.selbelix.engine.controllers;

import android.view.View;

final class ModalConfirmClickListener implements View.OnClickListener
{
	final ModalDialog dialog;
	
	ModalConfirmClickListener(ModalDialog md)
	{
		dialog = md;
	}
	
	public final void onClick(View v)
	{
		dialog.confirm();
	}
}
