/*
 * Remove button of the confirmation alert: it closes the coupon dialog, then tells the listener to
 * remove the coupon.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

final class RemoveConfirmListener implements DialogInterface.OnClickListener {
	final RedeemCouponDialog dialog;
	
	RemoveConfirmListener(RedeemCouponDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Closing first means the listener gets onClose before onRemove.
		this.dialog.close();

		if (this.dialog.listener != null) {
			this.dialog.listener.onRemove();
		}
	}
}
