/*
 * Forwards every click on its view to the owning OrderTotalView's checkout, whichever view was
 * clicked.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

final class OrderTotalClickListener implements View.OnClickListener {

	final OrderTotalView totalView;

	
	OrderTotalClickListener(OrderTotalView totalView) {
		this.totalView = totalView;
	}
	
	@Override
	public final void onClick(View v) {
		totalView.checkout();
	}

}
