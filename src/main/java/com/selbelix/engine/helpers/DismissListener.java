/*
 * Click listener for the alert built by AlertDialogRunnable; pressing the button dismisses the
 * dialog and does nothing else.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {

	final AlertDialogRunnable owner;
	
	DismissListener(AlertDialogRunnable outer) {
		this.owner = outer;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
