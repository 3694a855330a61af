/*
 * Shows fetched categories in a carousel and routes a tap either to a sub-category list or to an
 * item list. initialize creates the list, makes this view the listener of the "CategoryList"
 * fetcher, sets its page size and applies the configured filter. A "DisplayEvent" that arrives
 * while the list is empty then starts the fetch. Batches come in through onItems and are appended
 * to categories, and onComplete hides the overlay and reloads the carousel once. The categories
 * list is read by cell setup, by selection and by the offset given to the superclass, so it must
 * exist before super.initialize runs.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;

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

public class CategoryCarouselView extends CarouselContainerView
	implements CartListener{
	
	/**
	 * Set only when the fetcher is an ItemDetailCartSource; otherwise it stays null, and no fetch
	 * is started or re-filtered from this view.
	 */
	protected ItemDetailCartSource categoryList;
	/**
	 * Raw list of ImageRecord entries in fetch order; a carousel index maps directly onto a
	 * position here.
	 */
	protected ArrayList categories;
	
	/* CONSTRUCT */
	
	public CategoryCarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CategoryCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CategoryCarouselView(Context context) {
		super(context);
	}
	
	/* OVERRIDE */
	
	@Override
	protected void onItemSelected(int index) {
		// Out-of-range indexes, including -1, are ignored, so neither navigation nor an analytics
		// event happens.
		if (index >= 0 && index < categories.size()) {
			ImageRecord category = (ImageRecord)categories.get(index);
			String categoryId = (String)category.data.get("Id");
			String categoryTitle = (String)category.data.get("Title");
			
			// A category whose "ContainsCategories" converts to true opens another category list
			// filtered by "ParentId"; anything else, including a missing or unconvertible value,
			// opens the item list filtered by "CategoryId".
			Boolean containsCategories = ValueConverter.toBoolean(category.data.get("ContainsCategories"));
			if (containsCategories != null && containsCategories) {
				// category selection
				Integer categoryListModule = ValueConverter.toInteger(getModuleData().conf.get("CategoryListModule"));
				// Without a configured "CategoryListModule" the id of the enclosing activity
				// module is used, so a nested category reopens the same screen; with neither, the
				// tap does nothing.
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
				// The filter is delivered before navigateTo, so the target already holds it when
				// shown; the "Category" record follows after navigation.
				ModuleManager.getInstance().deliverMessage("Filter", categoryFilter, this, categoryModule);
				ModuleManager.getInstance().navigateTo(categoryModule, this, true, categoryTitle);
				// send along category info
				ModuleManager.getInstance().deliverMessage("Category", category, this, categoryModule);
			} else {
				// item list selection
				Integer itemListModule = ValueConverter.toInteger(getModuleData().conf.get("ItemListModule"));
				// With no configured item list module the tap is dropped and nothing is logged.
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
			
			// Id and title are sanitized before they go into the "key=value&" event string.
			Analytics.getInstance().logEvent("categorySelected",  String.format(Locale.US, "id=%s&title=%s&", 
					StringUtils.sanitize(categoryId), StringUtils.sanitize(categoryTitle)));
		}
	}
	@Override
	protected void configureCell(Module cellModule, int index) {
		if (cellModule != null) {
			if (index >= 0 && index < categories.size()) {
				ImageRecord category = (ImageRecord)categories.get(index);
				// Cells receive the record's raw data map, not the ImageRecord itself.
				ModuleManager.getInstance().deliverMessage("Dictionary", category.data, this, cellModule);
			}
		}
	}
	@Override
	public void dispatchMessage(String message, Object object, Module sender) {
		if (message.equals("DisplayEvent")) {
			// Fetches only while nothing is loaded, so showing the view again keeps the categories
			// it already has; a running fetch is stopped first.
			if (categories.size() == 0 && categoryList != null) {
				if (!categoryList.isFinished()) {
					categoryList.stop();
				}
				categories.clear();
				OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
				categoryList.start();
			}
		} else if (message.equals("Filter")) {
			// update category list filter
			FieldEntry filteredDetail = (FieldEntry)object;
			if (categoryList != null) {
				if (!categoryList.isFinished()) {
					categoryList.stop();
				}
                // The new filter replaces the old one on the stopped fetcher; nothing restarts
                // here, and the next fetch waits for a "DisplayEvent" while the list is empty.
                categoryList.onDetail(filteredDetail);
			}
			
			Analytics.getInstance().logEvent("categoryFilter", QueryStringCodec.flattenMap(filteredDetail.data, "f"));
		} else {
			super.dispatchMessage(message, object, sender);
		}
	}
	
	/* CART LISTENER IMPL */
	
	@Override
    public void onItems(CartFetcher cartFetcher, ArrayList cartActions) {
		// Batches are appended without redrawing; the carousel is refreshed only in onComplete.
		categories.addAll(cartActions);
	}
	
	@Override
    public void onComplete(CartFetcher cartFetcher, boolean stoppedEarly) {
		OverlayActivityIndicator.hideForModule(this);
		reloadData();
		// Logs the total loaded; for example, 7 categories give "num=7&".
		Analytics.getInstance().logEvent("categoryList",  String.format(Locale.US, "num=%d&", categories.size()));
	}
	
	@Override
	public void onError(Throwable err) {
		NotificationHelper.showException(err);
	}
	
	/* OVERRIDE */
	
	@Override
	public void initialize() {
		// Created before super.initialize so that any override the superclass setup calls finds a
		// list instead of null.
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
			// A positive "MaxCells" sets the fetcher's page size; a missing, zero or negative
			// value falls back to 50.
			Integer maxCells = ValueConverter.toInteger(getModuleData().conf.get("MaxCells"));
			if (maxCells != null && maxCells > 0) {
				cartFetcher.maxItems = maxCells;
			} else {
				cartFetcher.maxItems = 50; // default value
			}
		}
		
		// filter
		HashMap categoryFilter = ValueConverter.toMap(getModuleData().conf.get("Filter"));
		FieldEntry filteredDetail = new FieldEntry();
		// The converted "Filter" map, possibly null, becomes the fetcher's detail in every case,
		// but the analytics event is logged only when a filter is configured.
		filteredDetail.replaceData(categoryFilter);
		if (categoryList != null) {
		    categoryList.onDetail(filteredDetail);
		}
		
		if (categoryFilter != null) {
			Analytics.getInstance().logEvent("categoryFilter", QueryStringCodec.flattenMap(filteredDetail.data, "f"));
		}
	}
	
	@Override
	protected int getStartOffset() {
		// The number of loaded categories is handed to the superclass as its start offset.
		return categories.size();
	}
}
