/*
 * Forwards a view click to the coupon dialog's confirmRemove, which closes it or asks whether to
 * remove the coupon.
 */
package com.selbelix.engine.helpers;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final RedeemCouponDialog dialog;
	
	CancelClickListener(RedeemCouponDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.confirmRemove();
	}

}
