/*
 * Shows resources from a configured plist in a grid and opens a tapped entry as a video or in an
 * HTML module. initialize creates the item list and then requests the "ResourceUrl" plist with
 * CachePolicy.NoCache, passing this view as the callback. Data returned at once is applied
 * straight away through onDataLoaded, which replaces items with the "Resources" list and refreshes
 * the grid. Cells receive each entry wrapped in a DeliveryRecord, and taps read its "Type" and
 * "ContentUrl".
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import com.selbelix.engine.cart.model.DeliveryRecord;
import com.selbelix.engine.controllers.MoviePlayerController;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CmsGridView extends GridContainerView
	implements LoadCallback {
	
	/**
	 * Raw resource entries, read as maps; the adapter shares this list, so onDataLoaded changes
	 * what it shows.
	 */
	protected ArrayList items;
	
	/* CONSTRUCT */
	
	public CmsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CmsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CmsGridView(Context context) {
		super(context);
	}
	
	/* OVERRIDE */
	
	@Override
	protected void configureCell(Module cell, int row) {
		if (cell != null) {
			View cellView = (View)cell;
			// Hidden first, so a cell for a row without a resource stays blank.
			cellView.setVisibility(View.GONE);
			if (row >= 0 && row < items.size()) {
				HashMap item = ValueConverter.toMap(items.get(row));
				// The entry map is wrapped and sent to the cell as a "Resource" message.
				DeliveryRecord record = new DeliveryRecord(item);
				ModuleManager.getInstance().deliverMessage("Resource", record, this, cell);
				cellView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected void createAdapter(Context context) {
		this.adapter = new GridRowAdapter(this, context, items);
		this.setAdapter(adapter);
	}
	@Override
	protected void onCellClick(int row) {
		if (row >= 0 && row < items.size()) {
			HashMap item = ValueConverter.toMap(items.get(row));
			if (item != null) {
				String type = (String)item.get("Type");
				if (type != null) {
					String url = (String)item.get("ContentUrl");
					// Type matching is exact, "Video", "HTML" or "Html"; any other type, or a
					// missing "ContentUrl", does nothing.
					if (type.equals("Video")) {
						if (url != null) {
							// The "VideoLoop" config decides looping; a missing or unconvertible
							// value means no loop.
							Boolean loop = ValueConverter.toBoolean(getModuleData().conf.get("VideoLoop"));
							MoviePlayerController.launch(url, (loop != null && loop), this.getContext());
						}
					} else if (type.equals("HTML") || type.equals("Html")) {
						if (url != null) {
							Integer moduleId = ValueConverter.toInteger(getModuleData().conf.get("HtmlModule"));
							if (moduleId != null) {
								// Runs only when "HtmlModule" is configured; navigation comes
								// before the "Url" message that hands over the content address.
								Module htmlModule = ModuleManager.getInstance().getModule(moduleId, this);
								ModuleManager.getInstance().navigateTo(htmlModule, this, true, (String)item.get("Title"));
								ModuleManager.getInstance().deliverMessage("Url", url, this, htmlModule);
							}
						}
					}
				}
			}
		}
	}
	@Override
	public void dispatchMessage(String message, Object object, Module sender) {
		super.dispatchMessage(message, object, sender);
	}
	
	/* LOADCALLBACK IMPL */
	
	@Override
	public void onImageLoaded(RecyclableBitmapDrawable img, Object tag) {
	}
	/**
	 * Image failures are shown to the user; successful image loads need no work in this view.
	 */
	@Override
	public void onImageFailed(Throwable err, Object tag) {
		NotificationHelper.showException(err);
	}
	
	/* ASSETLOADER */
	
	@Override
	public void onDataLoaded(HashMap data, Object tag) {
		// Each load replaces all items; missing data or a missing "Resources" list leaves the grid
		// empty after the refresh.
		items.clear();
		if (data != null) {
			ArrayList resources = ValueConverter.toList(data.get("Resources"));
			if (resources != null) {
				items.addAll(resources);
			}
		}
		this.refreshData(true, true);
	}
	
	/* OVERRIDE */
	
	@Override
	public void initialize() {
		this.items = new ArrayList();
		super.initialize();
		
		String resourceUrl = (String)getModuleData().conf.get("ResourceUrl");
		if (resourceUrl != null) {
			// A non-null return is applied here at once; items must already exist, which is why it
			// is created above.
			HashMap data = AssetLoader.getInstance().loadPlist(resourceUrl, CachePolicy.NoCache, this, null, getContext());
			if (data != null) {
				onDataLoaded(data, null);
			}
		}
	}
}
