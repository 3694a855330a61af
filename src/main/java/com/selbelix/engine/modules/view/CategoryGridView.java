/*
 * Shows fetched categories in a paged grid and routes a tapped cell to a sub-category list or to
 * an item list. initialize makes this view the listener of the "CategoryList" fetcher, rounds its
 * page size up to whole rows and applies the configured filter. A "DisplayEvent" on an empty list
 * starts the first fetch, and loadNextPage fetches further pages. onItems appends each batch and
 * refreshes the grid at once, while onComplete stores in loading whether the fetch stopped early.
 * The categories list backs the adapter, cell setup and taps; after initialize it is only cleared
 * or appended to, never reassigned.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.ItemDetailCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ImageRecord;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class CategoryGridView extends GridContainerView
	implements CartListener {
	
	/**
	 * Null unless the fetcher is an ItemDetailCartSource; paging, display and filter handling then
	 * leave the fetcher alone.
	 */
	protected ItemDetailCartSource categoryList;
	/**
	 * ImageRecord entries in fetch order; the adapter is given this same list, so clearing or
	 * appending here changes what the grid shows on the next refresh.
	 */
	protected ArrayList categories;
	
	/* CONSTRUCT */
	
	public CategoryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CategoryGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CategoryGridView(Context context) {
		super(context);
	}
	
	/* OVERRIDE */
	
	/** creates a footer view to be displayed when no categories were found */
	@Override
	protected View createFooterView(LayoutInflater inflater) {
		// The spinner in the shared list footer layout is hidden, since this footer only carries
		// the empty-result text.
		View footer = inflater.inflate(com.selbelix.engine.LayoutResources.list_footer, null);
		
		TextView tv = (TextView)footer.findViewById(com.selbelix.engine.ViewIdResources.textviewLabel);
		// Uses the module's "Text" color and falls back to opaque grey 0xff999999.
		int textColor = getModuleData().getColor("Text", 0xff999999);
		tv.setTextColor(textColor);
		tv.setText(com.selbelix.engine.StringResourceIds.no_categories_found);
		
		tv.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		
		((ProgressBar)footer.findViewById(com.selbelix.engine.ViewIdResources.activityIndicator)).setVisibility(View.GONE);
		
		return footer;
	}
	
	@Override
	protected void configureCell(Module cell, int row) {
		if (cell != null) {
			View cellView = (View)cell;
			// Hidden first, so a cell whose row has no loaded category stays blank; only cells
			// that received data are shown again.
			cellView.setVisibility(View.GONE);
			if (row >= 0 && row < categories.size()) {
				ImageRecord category = (ImageRecord)categories.get(row);
				ModuleManager.getInstance().deliverMessage("Dictionary", category.data, this, cell);
				cellView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected void loadNextPage() {
		// loading is reset here before the fetcher restarts for the next page, and onComplete sets
		// it again from stoppedEarly.
		this.loading = false;
		if (categoryList != null) {
			categoryList.start();
		}
	}
	@Override
	protected void createAdapter(Context context) {
		this.adapter = new GridRowAdapter(this, context, categories);
		this.setAdapter(adapter);
	}
	@Override
	protected void onCellClick(int row) {
		// Rows past the loaded categories are ignored.
		if (row < categories.size()) {
			ImageRecord category = (ImageRecord)categories.get(row);
			String categoryId = (String)category.data.get("Id");
			String categoryTitle = (String)category.data.get("Title");
			
			Boolean containsCategories = ValueConverter.toBoolean(category.data.get("ContainsCategories"));
			// A "ContainsCategories" that converts to true leads to another category list filtered
			// by "ParentId"; otherwise the item list is filtered by "CategoryId".
			if (containsCategories != null && containsCategories) {
				// category selection
				Integer categoryListModule = ValueConverter.toInteger(getModuleData().conf.get("CategoryListModule"));
				// Falls back to the enclosing activity module's id; if there is no activity
				// module, the tap is dropped.
				if (categoryListModule == null) {
					Module activityModule = (Module)ModuleManager.getInstance().findActivityModule(this);
					if (activityModule != null) {
						categoryListModule = activityModule.getModuleData().id;
					} else {
						return;
					}
				}
				Module categoryModule = ModuleManager.getInstance().resolveTarget(categoryListModule, this);
				FieldEntry categoryFilter = new FieldEntry();
				categoryFilter.data.put("ParentId", categoryId);
				// The filter reaches the target before navigation, and the "Category" record
				// reaches it after.
				ModuleManager.getInstance().deliverMessage("Filter", categoryFilter, this, categoryModule);
				ModuleManager.getInstance().navigateTo(categoryModule, this, true, categoryTitle);
				// send along category info
				ModuleManager.getInstance().deliverMessage("Category", category, this, categoryModule);
			} else {
				// item list selection
				Integer itemListModule = ValueConverter.toInteger(getModuleData().conf.get("ItemListModule"));
				// Without an "ItemListModule" nothing happens and no event is logged.
				if (itemListModule == null) {
					return;
				}
				Module itemListModuleInstance = ModuleManager.getInstance().resolveTarget(itemListModule, this);
				FieldEntry itemFilter = new FieldEntry();
				itemFilter.data.put("CategoryId", categoryId);
				ModuleManager.getInstance().deliverMessage("Filter", itemFilter, this, itemListModuleInstance);
				ModuleManager.getInstance().navigateTo(itemListModuleInstance, this, true, categoryTitle);
				// send along category info
				ModuleManager.getInstance().deliverMessage("Category", category, this, itemListModuleInstance);
			}
			
			Analytics.getInstance().logEvent("categorySelected",  String.format(Locale.US, "id=%s&title=%s&", 
					StringUtils.sanitize(categoryId), StringUtils.sanitize(categoryTitle)));
		}
	}
	
	/* INTERFACE */
	
	@Override
	public void dispatchMessage(String message, Object object, Module sender) {
		if (message.equals("DisplayEvent")) {
			// Fetches only while nothing is loaded, so returning to the grid keeps the pages
			// already fetched; loading is cleared just as in loadNextPage.
			if (categories.size() == 0 && categoryList != null) {
				if (!categoryList.isFinished()) {
					categoryList.stop();
				}
				categories.clear();
				OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
				loading = false;
				categoryList.start();
			}
		} else if (message.equals("Filter")) {
			// update category list filter
			FieldEntry filteredDetail = (FieldEntry)object;
			if (categoryList != null) {
				if (!categoryList.isFinished()) {
					categoryList.stop();
				}
                // The filter replaces the previous one on the stopped fetcher. Loaded rows go, so
                // the next DisplayEvent lists the new filter's categories; nothing restarts here.
                categoryList.onDetail(filteredDetail);
                categories.clear();
			}
			
			Analytics.getInstance().logEvent("categoryFilter", QueryStringCodec.flattenMap(filteredDetail.data, "f"));
		} else {
			super.dispatchMessage(message, object, sender);
		}
	}
	
	/* CART LISTENER IMPL */
	
	@Override
    public void onItems(CartFetcher cartFetcher, ArrayList cartActions) {
		// The overlay goes as soon as a batch arrives; firstLoad tells refreshData whether this
		// batch starts from an empty grid.
		OverlayActivityIndicator.hideForModule(this);
		boolean firstLoad = (categories.size() == 0);
		categories.addAll(cartActions);
		refreshData(firstLoad, false);
	}
	
	@Override
    public void onComplete(CartFetcher cartFetcher, boolean stoppedEarly) {
		// A fetch that stopped early leaves loading set; this final refresh differs from the
		// per-batch ones only in its flags, false and true.
		this.loading = stoppedEarly;
		refreshData(false, true);
		// Logs the running total; for example, 20 loaded categories give "num=20&".
		Analytics.getInstance().logEvent("categoryList",  String.format(Locale.US, "num=%d&", categories.size()));
	}
	
	@Override
	public void onError(Throwable err) {
		// The overlay shown for the fetch goes, as it does when a batch arrives.
		OverlayActivityIndicator.hideForModule(this);
		NotificationHelper.showException(err);
	}
	
	/* OVERRIDE */
	
	@Override
	public void initialize() {
		// Created before super.initialize so that overrides called during the superclass setup see
		// a list rather than null.
		this.categories = new ArrayList();
		super.initialize();
		
		CartFetcher cartFetcher = CartManager.getInstance().getFetcher("CategoryList");
		if (cartFetcher != null) {
			cartFetcher.listener = this;
		}
		if (cartFetcher instanceof ItemDetailCartSource) {
			this.categoryList = ((ItemDetailCartSource)cartFetcher);
		}
		
		if (cartFetcher != null) {
			// round the page size up to a whole number of rows
			cartFetcher.maxItems = (cartFetcher.maxItems + this.columns - 1) / columns * columns;
		}
		
		// filter
		HashMap categoryFilter = ValueConverter.toMap(getModuleData().conf.get("Filter"));
		FieldEntry filteredDetail = new FieldEntry();
		filteredDetail.replaceData(categoryFilter);
		if (categoryList != null) {
		    categoryList.onDetail(filteredDetail);
		}
		
		if (categoryFilter != null) {
			Analytics.getInstance().logEvent("categoryFilter", QueryStringCodec.flattenMap(filteredDetail.data, "f"));
		}
	}
}
