/*
 * Forwards the dialog's cancel event to confirmRemove, so cancelling the coupon dialog takes the
 * same path as its Cancel button.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	final RedeemCouponDialog dialog;
	
	CancelListener(RedeemCouponDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		dialog.confirmRemove();
	}
}
