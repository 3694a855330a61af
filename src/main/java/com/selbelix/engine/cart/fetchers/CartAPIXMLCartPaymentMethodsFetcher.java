/*
 * Requests GetPaymentMethods for the order given to onGroupUpdate and converts each parsed
 * PaymentMethod element into an AddressRecord. The results are posted as one list.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.GroupUpdateCartSource;
import com.selbelix.engine.cart.model.AddressRecord;
import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.cart.xmlfetch.CartXmlMultipleFetcher;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class CartAPIXMLCartPaymentMethodsFetcher extends CartXmlMultipleFetcher implements GroupUpdateCartSource {
	
	protected Cart order;

	
	@Override
	public final void onGroupUpdate(Cart order) {
		this.order = order;
	}
	
	
	@Override
	protected final String getRequestPath() {
		if(order == null)
			return "?X-OPERATION=GetPaymentMethods&";
		// The order's data is nested under one Order key before encoding. Without an order, only
		// the operation name is sent.
		HashMap params = new HashMap();
		params.put("Order", order.data);
		return "?X-OPERATION=GetPaymentMethods&".concat(QueryStringCodec.toQueryString(params));
	}

	
	@Override
	protected final String getItemTag() {
		return "PaymentMethod";
	}

	
	@Override
	protected final void initItems() {
		ArrayList result = new ArrayList();
		// Items that do not convert to a map are skipped, so the list may be shorter than
		// parsedItems.
		for(Object item : parsedItems) {
			HashMap map = ValueConverter.toMap(item);
			if(map == null)
				continue;
			AddressRecord state = new AddressRecord(map);
			result.add(state);
		}
		postList(result);
	}
	
}
