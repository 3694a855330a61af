/*
 * Fetches paged GetItemList results for any number of caller-supplied filters and posts every Item
 * element as a ProductState. Each filter is a FieldEntry with Field, Relation and Value.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.ListCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.xmlfetch.CartXmlPagedFetcher;
import com.selbelix.engine.helpers.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CartAPIXMLCartItemListFetcher_ver2 extends CartXmlPagedFetcher implements ListCartSource {

	protected ArrayList filters;
	
	@Override
	public final void onList(ArrayList filters) {
		this.filters = filters;
	}
	
	@Override
	protected final void onPage(HashMap result) {
		ProductState item = new ProductState();
		item.data = result;
		postResult(item);
	}
	
	@Override
	protected final String getRequestPath() {

		int page = attempts;
		int step = maxItems;
		String absPath = String.format(Locale.US, "?X-OPERATION=GetItemList&Paging[ElementsPerPage]=%d&Paging[PageNumber]=%d&", step, page);

		// An empty or null list leaves only the paging parameters.
		if(filters != null && filters.size() > 0) {
			StringBuilder result = new StringBuilder();
			// added counts only the filters actually written, so the indices stay contiguous. For
			// example, given filters with fields Title, empty and Price, the output uses Filter[0]
			// for Title and Filter[1] for Price.
			int added = 0;
			for(int i = 0; i < filters.size(); i++) {
				FieldEntry filter = (FieldEntry)filters.get(i);
				String fld = StringUtils.urlEncode((String)filter.data.get("Field"));
				String rel = StringUtils.urlEncode((String)filter.data.get("Relation"));
				String value = StringUtils.urlEncode((String)filter.data.get("Value"));
				// A filter without a field name or a relation is skipped, but an empty Value is
				// still sent.
				if(fld.length() > 0 && rel.length() > 0) {
					result.append(String.format(Locale.US, "Filter[%d][Field]=%s&Filter[%d][Relation]=%s&Filter[%d][Value]=%s&", added, fld, added, rel, added, value));
					added += 1;
				}
			}
			absPath += result.toString();
		}
		return absPath;
	}
	
	
	@Override
	protected final String getItemTag() {
		return "Item";
	}
	
}
