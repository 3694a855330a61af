/*
 * Shows the product list as a grid of item cells filled page by page from a ListCartSource, and
 * narrows that list through field filters. initialize picks the fetcher, rounds its page size to
 * whole grid rows and applies the filters from configuration. Messages then trigger reloads or new
 * filters, while the fetcher calls back onItems, onComplete and onError as this view is its
 * listener. The items list is shared across the class: reloadItems clears it, onItems appends to
 * it, and configureCell and onCellClick read it by index.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartFetcher;
import com.selbelix.engine.cart.CartListener;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.ListCartSource;
import com.selbelix.engine.cart.model.FieldEntry;
import com.selbelix.engine.cart.model.ProductState;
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

public class ItemGridView extends GridContainerView implements CartListener {
	public ItemGridView(final Context context) {
		super(context);
	}

	public ItemGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
	}

	public ItemGridView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		
	}

	@Override
	public final void dispatchMessage(final String name, final Object param,
			final Module source) {
		// Reloads on display only while the list is still empty, so returning to the grid keeps
		// pages already loaded.
		if (name.equals("DisplayEvent")) {
			if (items.size() == 0) {
				reloadItems();
			}
		} else if (name.equals("Action")) {
			String action = (String) param;
			if (action != null) {
				if (action.equals("Refresh")) {
					reloadItems();
				}
			}
		} else if (name.equals("Filter")) {
			// A filter with "CategoryId" becomes an Equal match on that field; otherwise one with
			// "Title" becomes a Contains match. CategoryId wins when both are present, and a
			// filter with neither is passed on unchanged.
			FieldEntry filter = (FieldEntry) param;
			if (itemList != null) {
				if (!itemList.isFinished()) {
					itemList.stop();
				}				

				String title = (String) filter.data.get("Title");
				String cat = (String) filter.data.get("CategoryId");

				if (cat != null) {
					filter = new FieldEntry();
					filter.data.put("Field", "CategoryId");
					filter.data.put("Relation", "Equal");
					filter.data.put("Value", cat);
				} else if (title != null) {
					filter = new FieldEntry();
					filter.data.put("Field", "Title");
					filter.data.put("Relation", "Contains");
					filter.data.put("Value", title);
				}

				// The new filter is merged into the accumulated filters, and the fetcher gets the
				// whole list before the reload restarts it.
				FieldEntry.upsertField(filters, filter);

				itemList.onList(filters);
				reloadItems();
			}

			// The event is logged even when there is no fetcher.
			Analytics.getInstance()
					.logEvent(
							"itemFilter",
							QueryStringCodec.flattenList(filters,
									"f"));
		} else if (name.equals("FilterArray")) {
			// Works like "Filter", but takes ready-made FieldEntry objects and merges each one
			// without converting it.
			ArrayList list = (ArrayList) param;
			if (itemList != null) {
				if (!itemList.isFinished()) {
					itemList.stop();
				}

				for (Object obj : list) {
					FieldEntry filter = (FieldEntry) obj;
					
					FieldEntry.upsertField(filters, filter);
				}

				itemList.onList(filters);
				reloadItems();
			}

			Analytics.getInstance()
					.logEvent(
							"itemFilter",
							QueryStringCodec.flattenList(filters,
									"f"));
		} else {
			super.dispatchMessage(name, param, source);
		}
	}

	@Override
	public final void onComplete(final CartFetcher cartFetcher,
			final boolean hasMore) {
		// This is the only place loading becomes true, and only when the fetcher reports more
		// pages.
		loading = hasMore;

		refreshData(false, true);

		Analytics.getInstance()
				.logEvent(
						"itemList",
						String.format(Locale.US, "num=%d&", items.size()));
	}

	@Override
	public final void onError(final Throwable error) {
		OverlayActivityIndicator.hideForModule(ItemGridView.this);

		NotificationHelper.showException(error);
	}

	@Override
	public final void onItems(final CartFetcher cartFetcher,
			final ArrayList newItems) {
		// The overlay shown by reloadItems is hidden on every batch, not only the first.
		OverlayActivityIndicator.hideForModule(ItemGridView.this);

		// Checked before appending, so the first batch after a reload tells refreshData that the
		// list started empty.
		boolean isEmpty = items.size() == 0;

		items.addAll(newItems);

		refreshData(isEmpty, false);
	}

	@Override
	protected final View createFooterView(LayoutInflater inflater) {
		// The footer shows the no-items text in the configured "Text" color, with its progress
		// indicator hidden.
		View footer = inflater.inflate(LayoutResources.list_footer, null);

		TextView footerText = (TextView) footer
				.findViewById(ViewIdResources.textviewLabel);

		footerText.setTextColor(getModuleData().getColor(
				"Text", 0xff999999));

		footerText.setText(StringResourceIds.no_items_found);

		footerText.getLayoutParams().width = LayoutParams.FILL_PARENT;

		ProgressBar activityIndicator = (ProgressBar) footer
				.findViewById(ViewIdResources.activityIndicator);

		activityIndicator.setVisibility(View.GONE);

		return footer;
	}

	@Override
	public final void initialize() {
		// Created before super.initialize() so the list handed to the adapter in createAdapter is
		// not null.
		items = new ArrayList();

		super.initialize();

		// The "ItemList_ver2" fetcher is preferred and "ItemList" is the fallback. This view
		// listens to whichever one is found, but only a ListCartSource is kept in itemList;
		// otherwise itemList stays null, and messages neither filter nor reload.
		CartFetcher source = CartManager.getInstance().getFetcher(
				"ItemList_ver2");

		if (source == null) {
			source = CartManager.getInstance().getFetcher("ItemList");
		}

		if (source != null) {
			source.listener = this;
		}

		if (source instanceof ListCartSource) {
			itemList = (ListCartSource) source;
		}

		// Round the page size up to a whole number of grid rows
		if (source != null) {
			// columns is read after super.initialize. Example: maxItems 10 with 3 columns gives
			// (10 + 2) / 3 = 4 rows, so 12 items per page, while 9 stays 9.
			source.maxItems = ((source.maxItems + columns - 1) / columns)
					* columns;
		}

		filters = new ArrayList();

		// Configured "Filters" entries that are not maps are skipped, and the rest become the
		// starting filters, given to the fetcher before any page is loaded.
		ArrayList filterArray = ValueConverter.toList(getModuleData().conf
				.get("Filters"));
		if (filterArray != null) {
			for (Object obj : filterArray) {
				HashMap filterMap = ValueConverter.toMap(obj);
				if (filterMap != null) {
					FieldEntry filter = new FieldEntry();
					filter.replaceData(filterMap);

					filters.add(filter);
				}
			}
		}

		if (itemList != null) {
			itemList.onList(filters);
		}

		if (filterArray != null) {
			Analytics.getInstance()
					.logEvent(
							"itemFilter",
							QueryStringCodec.flattenList(filters,
									"f"));
		}

	}

	@Override
	protected final void onCellClick(final int index) {
		// Taps past the end of items are ignored, and nothing happens without a configured
		// "ItemModule".
		if (index < items.size()) {
			ProductState item = (ProductState) items.get(index);

			Integer itemModuleIdentifier = ValueConverter
					.toInteger(getModuleData().conf.get("ItemModule"));
			if (itemModuleIdentifier != null) {
				Module itemModule = ModuleManager.getInstance().resolveTarget(
						itemModuleIdentifier, ItemGridView.this);

				// Navigation comes first. The target then receives the fetcher's result as
				// "Locale" when there is one, followed by the item.
				ModuleManager.getInstance().navigateTo(itemModule, ItemGridView.this,
						true,
						(String) item.data.get("Title"));

				if (itemList.getResult() != null) {
					ModuleManager.getInstance().deliverMessage("Locale",
							itemList.getResult(), this, itemModule);
				}
				ModuleManager.getInstance().deliverMessage("Item", item, this, itemModule);

				// Id and Title pass through StringUtils.sanitize before going into the event
				// string.
				Analytics.getInstance()
						.logEvent(
								"itemSelected",
								String.format(
										Locale.US,
										"id=%s&title=%s&",
										StringUtils
												.sanitize((String) item.data
														.get("Id")),
										StringUtils
												.sanitize((String) item.data
														.get("Title"))));
			}
		}
	}

	@Override
	protected final void loadNextPage() {
		// loading is cleared before the next page is requested, and onComplete sets it again from
		// hasMore.
		loading = false;
		if (this.itemList != null) {
			this.itemList.start();
		}
	}

	@Override
	protected final void configureCell(Module moduleView, int index) {
		if (moduleView != null) {
			View view = (View) moduleView;
			
			
			
			// The cell is hidden first, so a cell whose index is past the end stays hidden.
			// Example: 7 items in 3 columns fill indices 0 to 6, so cells 7 and 8 of the last row
			// stay GONE.
			view.setVisibility(View.GONE);
			
			if (index >= 0 && index < items.size()) {
				ProductState item = (ProductState) items.get(index);
				
				ModuleManager.getInstance().deliverMessage("Item", item, this, moduleView);
				
				view.setVisibility(View.VISIBLE);
				
			}
		}
	}

	@Override
	protected final void createAdapter(Context context) {
		adapter = new GridRowAdapter(this, context, items);

		setAdapter(adapter);
	}

	/**
	 * Full reload: stop, clear, show the overlay, then restart. onItems hides the overlay when the
	 * first batch arrives, onError when the fetch fails.
	 */
	private void reloadItems() {
		if (itemList != null) {
			// Restart fetching
			if (!itemList.isFinished()) {
				itemList.stop();
			}

			items.clear();

			OverlayActivityIndicator.showForModule(this, OverlayStyle.BlackOverlay);
			
			// Reset so that only this run's onComplete decides whether more pages follow.
			loading = false;

			itemList.start();
		}
	}

	/**
	 * Null when no fetcher exists or the fetcher is not a ListCartSource.
	 */
	protected ListCartSource itemList;
	
	/**
	 * Not reset after initialize; each applied filter is merged into it.
	 */
	protected ArrayList filters;
	
	protected ArrayList items;
}
