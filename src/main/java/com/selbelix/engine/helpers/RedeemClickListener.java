/*
 * Sends a click on the Redeem button to submit, which shows progress and passes the entered code
 * to onRedeem.
 */
package com.selbelix.engine.helpers;

import android.view.View;

/**
 * confirmation click listener
 */
final class RedeemClickListener implements View.OnClickListener {
	final RedeemCouponDialog dialog;
	
	RedeemClickListener(RedeemCouponDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.submit();
	}
}
