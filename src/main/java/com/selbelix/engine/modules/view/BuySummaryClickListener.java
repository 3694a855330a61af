/*
 * Click listener that calls addToCart on the ItemBuySummaryView it was built with; which view was
 * clicked does not matter.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

/**
 * Add-to-cart button of the buy summary: adds the shown order item to the cart.
 */
final class BuySummaryClickListener implements View.OnClickListener {

	final ItemBuySummaryView summaryView;

	
	BuySummaryClickListener(ItemBuySummaryView summaryView) {
		this.summaryView = summaryView;
	}
	
	@Override
	public final void onClick(View v) {
		summaryView.addToCart();
	}

}
