/*
 * Keep button of the removal alert: it closes the coupon dialog without calling onRemove.
 */
package com.selbelix.engine.helpers;

import android.content.DialogInterface;

final class KeepCouponListener implements DialogInterface.OnClickListener {
	final RedeemCouponDialog dialog;
	
	KeepCouponListener(RedeemCouponDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The parameter of the same name shadows the field, so this. is needed.
		this.dialog.close();
	}
}
