/*
 * Requests GetOrderUpdate for the order given to onGroup and turns each parsed Update element into
 * a CartAction. All of them are posted together as one list.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.GroupCartSource;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.xmlfetch.CartXmlMultipleFetcher;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class CartAPIXMLCartOrderUpdateFetcher extends CartXmlMultipleFetcher implements GroupCartSource {

	
	protected Cart order;
	
	
	@Override
	public final void onGroup(Cart order) {
		this.order = order;
	}
	
	
	@Override
	protected final String getRequestPath() {
		if(order == null)
			return "?X-OPERATION=GetOrderUpdate&";
		// The whole order data map goes under a single Order key for the query string.
		HashMap params = new HashMap();
		params.put("Order", order.data);
		return "?X-OPERATION=GetOrderUpdate&".concat(QueryStringCodec.toQueryString(params));
	}

	
	@Override
	protected final String getItemTag() {
		return "Update";
	}

	
	@Override
	protected final void initItems() {
		ArrayList result = new ArrayList();
		// Entries that ValueConverter cannot turn into a map are dropped, so the posted list can
		// be shorter than parsedItems, or empty.
		for(Object item : parsedItems) {
			HashMap map = ValueConverter.toMap(item);
			if(map == null)
				continue;
			CartAction state = new CartAction(map);
			result.add(state);
		}
		postList(result);
	}
	
}
