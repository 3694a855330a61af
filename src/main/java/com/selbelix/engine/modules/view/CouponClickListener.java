/*
 * Click listener that calls requestCoupon on its OrderCouponView for every click, whichever view
 * was clicked.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

/**
 * Opens the redeem-coupon dialog for any click on the coupon view.
 */
final class CouponClickListener implements View.OnClickListener {

	final OrderCouponView couponView;

	
	CouponClickListener(OrderCouponView couponView) {
		this.couponView = couponView;
	}
	
	@Override
	public final void onClick(View v) {
		couponView.requestCoupon();
	}

}
