/*
 * Keeps the coupon dialog's Redeem button in step with the input: after each edit,
 * updateRedeemButton enables it only when the text is not empty.
 */
package com.selbelix.engine.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * tracks if confirm button should be enabled
 *
 */
final class CouponTextWatcher implements TextWatcher {
	final RedeemCouponDialog dialog;
	
	CouponTextWatcher(RedeemCouponDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		dialog.updateRedeemButton();
	}

	/**
	 * The before and during callbacks stay empty; only the finished edit matters.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
	
}
