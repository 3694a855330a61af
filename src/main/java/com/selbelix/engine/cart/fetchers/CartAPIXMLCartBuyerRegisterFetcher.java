/*
 * Sends a BuyerRegister request carrying the record given to onAction and posts the single
 * returned node unchanged. The record must be set before the path is built, or only the bare
 * operation is sent.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.ActionCartSource;
import com.selbelix.engine.cart.model.GenericRecord;
import com.selbelix.engine.cart.xmlfetch.CartXmlSingleFetcher;
import com.selbelix.engine.helpers.QueryStringCodec;

import java.util.HashMap;

public class CartAPIXMLCartBuyerRegisterFetcher extends CartXmlSingleFetcher implements ActionCartSource {

	protected GenericRecord buyer;
	

	@Override
	public final void onAction(GenericRecord buyer) {
		this.buyer = buyer;
	}
	
	
	@Override
	protected final void onSingle(HashMap node) {
		postResult(node);
	}
	
		
	@Override
	protected final String getRequestPath() {
		if(buyer == null)
			return "?X-OPERATION=BuyerRegister&";
		// Wrapping the buyer data under a "Buyer" key gives the codec one top-level entry that
		// holds the whole record.
		HashMap data = new HashMap();
		data.put("Buyer", buyer.data);
		return "?X-OPERATION=BuyerRegister&".concat(QueryStringCodec.toQueryString(data));
	}
	
	
	@Override
	protected final String getItemTag() {
		return null;
	}
	
}
