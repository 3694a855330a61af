/*
 * Shows a carousel of products that the cart fetcher registered as "ItemList" supplies. initialize
 * creates the item list, makes this view the fetcher's listener, sets its item cap and applies the
 * configured filter. A "DisplayEvent" while the list is empty starts a fetch under an overlay.
 * onItems then appends batches, and onComplete hides the overlay, reloads the carousel and logs
 * the count. Selecting a cell sends the fetcher's result as "Locale" and the product as "Item" to
 * the configured ItemModule.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;

import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.DetailCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ItemCarouselView extends CarouselContainerView implements CartListener {

	protected ArrayList items;
	protected DetailCartSource itemList;

	public ItemCarouselView(Context context) {
		super(context);
	}
	public ItemCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ItemCarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected final int getStartOffset() {
		// The offset is the number of loaded items, for example 12 after a fetch that returned 12
		// products.
		return items.size();
	}
	
	@Override
	protected final void onItemSelected(int index) {
		// An index past the loaded items is ignored.
		if (index < items.size()) {
			ProductState item = (ProductState)items.get(index);
			Integer itemTarget = ValueConverter.toInteger(getModuleData().conf.get("ItemModule"));
			if (itemTarget != null) {
				Module module = ModuleManager.getInstance().resolveTarget(itemTarget, this);
				ModuleManager.getInstance().navigateTo(module, this, true, (String)item.data.get("Title"));
				// The fetcher's result is forwarded as the locale only when it exists.
				if (itemList.getResult() != null)
					ModuleManager.getInstance().deliverMessage("Locale", itemList.getResult(), this, module);
				ModuleManager.getInstance().deliverMessage("Item", item, this, module);
				// The logged string looks like "id=42&title=Hat&", with both values passed through
				// sanitize.
				Analytics.getInstance().logEvent("itemSelected",
					String.format(Locale.US, "id=%s&title=%s&",
					StringUtils.sanitize((String)item.data.get("Id")),
					StringUtils.sanitize((String)item.data.get("Title"))));
			}
		}
	}
	
	@Override
	public final void onItems(CartFetcher sender, ArrayList items) {
		// Batches are appended; only a Filter or a DisplayEvent with no items clears the list.
		this.items.addAll(items);
	}

	@Override
	public final void onComplete(CartFetcher sender, boolean final_) {
		OverlayActivityIndicator.hideForModule(this);
		reloadData();
		Analytics.getInstance().logEvent("itemList", String.format(Locale.US, "num=%d&", items.size()));
	}
	
	@Override
	public final void onError(Throwable t) {
		// the overlay shown for the fetch goes, as on completion
		OverlayActivityIndicator.hideForModule(this);
		// display error message
		NotificationHelper.showException(t);
	}

	@Override
	protected final void configureCell(Module module, int index) {
		// A null module or an index outside the list leaves the cell unconfigured.
		if ((module != null) && (index >= 0) && (index < items.size())) {
			ProductState product = (ProductState)items.get(index);
			ModuleManager.getInstance().deliverMessage("Dictionary", product.data, this, module);
		}
	}
	
	@Override
    public final void dispatchMessage(String message, Object data, Module sender) {
		if (message.equals("DisplayEvent")) {
			// A fetch starts only when nothing is loaded and a DetailCartSource is present; once
			// items exist, further display events do nothing.
			if ((items.size() == 0) && (itemList != null)) {
				if (!itemList.isFinished())
					itemList.stop();
				items.clear();
			
				// show loading indicator here too if we've got no data
				OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
				itemList.start();
			}
		}
		else if (message.equals("Filter")) {
			FieldEntry query = (FieldEntry)data;
			// A new filter stops any running fetch and hands the query to the source but starts no
			// fetch itself.
			if ((itemList != null)) {
				if (!itemList.isFinished())
					itemList.stop();
				itemList.onDetailResult(query);
				// the previous query's items go, so the next DisplayEvent fetches the new
				// query's items
				items.clear();
			}
			
			// save analytics record
			Analytics.getInstance().logEvent("itemFilter", QueryStringCodec.flattenMap(query.data, "f"));
		}
		else
			super.dispatchMessage(message, data, sender);
	}

	@Override
	public final void initialize() {
		// init our items array
		items = new ArrayList<ProductState>();
		
		// items is created before this call; getStartOffset, onItemSelected and configureCell all
		// dereference it.
		super.initialize();
		
		// get cart fetcher for dealing with item list
		CartManager manager = CartManager.getInstance();
		// Only a DetailCartSource is kept as itemList, so only such a source takes filters and
		// fetches started by display events.
		CartFetcher source = manager.getFetcher("ItemList");
		if (source != null)
			source.listener = this;
		if (source instanceof DetailCartSource)
			itemList = (DetailCartSource)source;
		
		// set maxItems config
		if (source != null) {
			// A missing or non-positive MaxCells falls back to 50; for example, MaxCells 0 gives a
			// cap of 50.
			Integer maxItems = ValueConverter.toInteger(getModuleData().conf.get("MaxCells"));
			if ((maxItems != null) && (maxItems > 0))
				source.maxItems = maxItems;
			else
		        source.maxItems = 50; // default
		}
		
		// apply configured filter/query
		HashMap filterValue = ValueConverter.toMap(getModuleData().conf.get("Filter"));
		// A query is always built and applied, even without a Filter setting; the analytics record
		// is written only when a filter is configured.
		FieldEntry query = new FieldEntry();
		query.replaceData(filterValue);
		if (itemList != null)
			itemList.onDetailResult(query);
			
		// save analytics record
		if (filterValue != null)
			Analytics.getInstance().logEvent("itemFilter", QueryStringCodec.flattenMap(query.data, "f"));
	}
	
}
