/*
 * Callbacks a ModalDialog makes for confirm, cancel, show and dismiss, each carrying the dialog's
 * data.
 */
package com.selbelix.engine.controllers;

public interface ModalDialogListener
{
	public void onConfirmed(ModalDialog source, Object data);
	public void onCancelled(ModalDialog source, Object data);
	public void onShown(ModalDialog source, Object data);
	public void onDismissed(Object data);
}
