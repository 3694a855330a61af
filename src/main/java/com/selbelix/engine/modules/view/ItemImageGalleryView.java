/*
 * Fills the inherited horizontal gallery from the current product's "ImageUrl" list, and swaps the
 * images when an update brings a new list. The superclass handles every message first, then "Item"
 * and "ItemUpdate" are handled here.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;

import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemImageGalleryView extends HorizontalImageGalleryView {
	public ItemImageGalleryView(final Context context) {
		super(context);
	}

	public ItemImageGalleryView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
	}

	public ItemImageGalleryView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		
	}

	@Override
	public final void dispatchMessage(final String name, final Object param,
			final Module source) {
		super.dispatchMessage(name, param, source);

		if (name.equals("Item")) {
			ProductState item = (ProductState) param;
			// The same item is loaded again when it previously had no images.
			if (item != currentItem || !hasImages) {
				currentItem = item;

				ArrayList imageUrls = ProductState.getOrCreateList(
						currentItem.data, "ImageUrl", false);
				// setImages is called even when the list is null, and hasImages then records that
				// no images were found.
				setImages(imageUrls, null);

				if (imageUrls != null) {
					hasImages = true;
				} else {
					hasImages = false;
				}
			}
		} else if (name.equals("ItemUpdate")) {
			CartAction action = (CartAction) param;

			String type = (String) action.data.get("Type");
			HashMap item = ValueConverter.toMap(action.data.get("Value"));

			if (type != null && item != null) {
				// An update without an "ImageUrl" list keeps the current images, and currentItem
				// is left unchanged.
				if (type.equals("Update")) {
					ArrayList imageUrls = ProductState.getOrCreateList(
							item, "ImageUrl", false);

					if (imageUrls != null) {
						setImages(imageUrls, null);
					}
				}
			}
		}
	}

	@Override
	public final void initialize() {
		super.initialize();

		hasImages = false;
	}
	
	protected ProductState currentItem;
	
	protected boolean hasImages;
}
