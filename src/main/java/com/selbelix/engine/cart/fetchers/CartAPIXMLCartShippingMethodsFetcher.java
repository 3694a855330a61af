/*
 * Requests GetShippingMethods for the order given to onGroupResult and wraps each parsed
 * ShippingMethod element in a PaymentRecord. All of them are posted together in a single list.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.GroupResultCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.PaymentRecord;
import com.selbelix.engine.cart.xmlfetch.CartXmlMultipleFetcher;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class CartAPIXMLCartShippingMethodsFetcher extends CartXmlMultipleFetcher implements GroupResultCartSource {

	protected Cart order;
	
	@Override
	public final void onGroupResult(Cart order) {
		this.order = order;
	}
	
	
	@Override
	protected final String getRequestPath() {
		if(order == null)
			return "?X-OPERATION=GetShippingMethods&";
		// The order's data map is placed under one Order key before encoding. With no order, the
		// request carries only the operation name.
		HashMap params = new HashMap();
		params.put("Order", order.data);
		return "?X-OPERATION=GetShippingMethods&".concat(QueryStringCodec.toQueryString(params));
	}

	
	@Override
	protected final String getItemTag() {
		return "ShippingMethod";
	}

	
	@Override
	protected final void initItems() {
		ArrayList result = new ArrayList();
		// Elements that ValueConverter cannot map are skipped, so the posted list can be shorter
		// than parsedItems.
		for(Object item : parsedItems) {
			HashMap map = ValueConverter.toMap(item);
			if(map == null)
				continue;
			PaymentRecord state = new PaymentRecord(map);
			result.add(state);
		}
		postList(result);
	}
	
}
