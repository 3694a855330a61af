/*
 * Fetches categories page by page through GetCategoryList, optionally limited to the children of
 * one parent, and wraps each parsed Category element in an ImageRecord before posting it. onDetail
 * supplies the filter. getRequestPath is read for each page, so it reflects the filter and the
 * paging fields at that moment.
 */
package com.selbelix.engine.cart.fetchers;

import com.selbelix.engine.cart.ItemDetailCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ImageRecord;
import com.selbelix.engine.cart.xmlfetch.CartXmlPagedFetcher;
import com.selbelix.engine.helpers.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class CartAPIXMLCartCategoryListFetcher extends CartXmlPagedFetcher implements ItemDetailCartSource {
	
	protected FieldEntry filter;
	
	
	@Override
	public final void onDetail(FieldEntry filter) {
		this.filter = filter;
	}
	
	
	@Override
	protected final void onPage(HashMap result) {
		ImageRecord item = new ImageRecord();
		item.data = result;
		postResult(item);
	}
	
	
	@Override
	protected final String getRequestPath() {
		String parentId = null;
		if(filter != null)
			parentId = (String)filter.data.get("ParentId");
		
		// For example, maxItems 20 and attempts 3 give ElementsPerPage=20 and PageNumber=3.
		int page = attempts;
		int step = maxItems;
		String absPath = String.format(Locale.US, "?X-OPERATION=GetCategoryList&Paging[ElementsPerPage]=%d&Paging[PageNumber]=%d&", step, page);
		// Only a non-null ParentId adds the filter, and its value is URL-encoded so that it cannot
		// break the query.
		if(parentId != null)
			absPath += String.format(Locale.US, "Filter[Field]=ParentId&Filter[Relation]=Equal&Filter[Value]=%s&", StringUtils.urlEncode(parentId));
		return absPath;
	}
	
	
	@Override
	protected final String getItemTag() {
		return "Category";
	}
	
}
