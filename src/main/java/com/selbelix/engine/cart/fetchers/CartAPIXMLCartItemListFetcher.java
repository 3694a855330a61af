/*
 * Fetches items page by page through GetItemList and posts each Item element as a ProductState.
 * Results can be filtered by an optional title substring and an optional category. The filters are
 * numbered entries, so both conditions can appear in the same request.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.DetailCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.xmlfetch.CartXmlPagedFetcher;
import com.selbelix.engine.helpers.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class CartAPIXMLCartItemListFetcher extends CartXmlPagedFetcher implements DetailCartSource {

	protected FieldEntry filter;
	
	
	@Override
	public final void onDetailResult(FieldEntry filter) {
		this.filter = filter;
	}
	
	
	@Override
	protected final void onPage(HashMap result) {
		ProductState item = new ProductState();
		item.data = result;
		postResult(item);
	}
	
	
	@Override
	protected final String getRequestPath() {
		String title = null;
		String categoryId = null;
		
		if(filter != null) {
			// Both values are cast to String, so the filter data must hold strings under these
			// keys or the cast fails.
			title = (String)filter.data.get("Title");
			categoryId = (String)filter.data.get("CategoryId");
		}

		int page = attempts;
		int step = maxItems;
		String absPath = String.format(Locale.US, "?X-OPERATION=GetItemList&Paging[ElementsPerPage]=%d&Paging[PageNumber]=%d&", step, page);
		// added numbers the filter entries. The title filter takes index 0 and increments the
		// counter, so the category filter gets index 1 when a title is present and 0 otherwise.
		int added = 0;
		if(title != null)
			absPath += String.format(Locale.US, "Filter[%1$d][Field]=Title&Filter[%1$d][Relation]=Contains&Filter[%1$d][Value]=%2$s&", added++, StringUtils.urlEncode(title));
		if(categoryId != null)
			absPath += String.format(Locale.US, "Filter[%1$d][Field]=CategoryId&Filter[%1$d][Relation]=Equal&Filter[%1$d][Value]=%2$s&", added, StringUtils.urlEncode(categoryId));
		return absPath;
	}
	
	
	@Override
	protected final String getItemTag() {
		return "Item";
	}
	
}
