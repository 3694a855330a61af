package com.selbelix.engine.helpers;

/**
 * generic coupon listener
 *
 */
public interface CouponListener {

	/** remove coupon clicked */
	void onRemove();

	/** redeem coupon clicked*/
	void onRedeem(String coupnCode);

	/** listener close detection */
	void onClose();
}
