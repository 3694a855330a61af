/*
 * Requests one item by id through GetSingleItem and wraps the returned node in a ProductState
 * before posting it. onString must supply the id first.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.StringCartSource;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.xmlfetch.CartXmlSingleFetcher;
import com.selbelix.engine.helpers.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class CartAPIXMLCartItemFetcher extends CartXmlSingleFetcher implements StringCartSource {

	protected String itemId;
	
	
	@Override
	public final void onString(String itemId) {
		this.itemId = itemId;
	}
	
	
	@Override
	protected final void onSingle(HashMap node) {
		postResult(new ProductState(node));
	}
	
		
	@Override
	protected final String getRequestPath() {
		// The id is URL-encoded so that reserved characters cannot split it into separate
		// parameters.
		return String.format(Locale.US, "?X-OPERATION=GetSingleItem&Id=%s&", StringUtils.urlEncode(itemId));
	}
	
	
	@Override
	protected final String getItemTag() {
		return "Item";
	}
	
}
