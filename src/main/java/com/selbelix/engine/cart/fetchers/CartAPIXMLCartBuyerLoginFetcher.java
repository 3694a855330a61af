/*
 * Sends a BuyerLogin request whose query holds the map given to onMap, flattened by
 * QueryStringCodec, and passes the single returned node to postResult unchanged.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.MapCartSource;
import com.selbelix.engine.cart.xmlfetch.CartXmlSingleFetcher;
import com.selbelix.engine.helpers.QueryStringCodec;

import java.util.HashMap;

public class CartAPIXMLCartBuyerLoginFetcher extends CartXmlSingleFetcher implements MapCartSource {

	protected HashMap params;

	
	@Override
	public final void onMap(HashMap params) {
		this.params = params;
	}
	
	
	@Override
	protected final void onSingle(HashMap node) {
		postResult(node);
	}
	
		
	@Override
	protected final String getRequestPath() {
		// If no map has been set, the operation is still sent, just without extra parameters.
		if(params != null)
			return "?X-OPERATION=BuyerLogin&".concat(QueryStringCodec.flattenMap(params, ""));
		return "?X-OPERATION=BuyerLogin&";
	}
	
	
	@Override
	protected final String getItemTag() {
		return null;
	}
	
}
