/*
 * Renders configured static blocks for one product, filling item-specific block types from the
 * product's data and opening item or order-item modules when a block is acted on. "Item" stores
 * the product and rebuilds the blocks, "Locale" and "OrderItem" store values used later for price
 * formatting and forwarding, and "ItemUpdate" rewrites blocks in place. createBlockView writes the
 * computed text or image URL into the block map, then reuses the inherited text and image view
 * builders; other block types go to the superclass.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.HashMap;

public class ItemStaticBlocksView extends StaticBlocksView {

	public ItemStaticBlocksView(final Context context) {
		super(context);
	}

	public ItemStaticBlocksView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
	}

	public ItemStaticBlocksView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		
	}

	@Override
	public final void initialize() {
		super.initialize();

	}

	/**
	 * Maps the product's "Available" string to the configured available or unavailable text,
	 * passing true as the fallback to parseBoolean. The result is null when the matching text is
	 * not configured.
	 */
	private String availabilityText(final String available) {
		boolean bAvailable = ValueConverter.parseBoolean(available, true);

		String text;

		if (bAvailable) {
			text = (String) getModuleData().conf
					.get("ItemAvailableText");
		} else {
			text = (String) getModuleData().conf
					.get("ItemUnavailableText");
		}

		return text;
	}

	@Override
	final View createBlockView(final HashMap block, final int index) {
		View result = null;

		String type = (String) block.get("Type");
		if (type == null) {
			result = null;
		} else {
			if (type.equals("ItemPrice")) {
				if (currentItem == null) {
					result = null;
				} else {
					String priceStr = (String) currentItem.data.get("Price");

					float price = ValueConverter.toFloat(priceStr);

					// The block map itself is changed, so the formatted price stays in the block's
					// "Title".
					block.put("Title",
							CartManager.getInstance()
									.formatPrice(price, locale));

					result = createTextView(block);
				}
			} else if (type.equals("ItemReferencePrice")) {
				if (currentItem == null) {
					result = null;
				} else {
					String priceStr = (String) currentItem.data
							.get("ReferencePrice");

					// Unlike ItemPrice, a missing reference price drops the block.
					if (priceStr == null) {
						result = null;
					} else {
						float price = ValueConverter.toFloat(priceStr);

						block.put("Title", CartManager.getInstance()
								.formatPrice(price, locale));

						result = createTextView(block);
					}
				}
			} else if (type.equals("ItemThumbnail")) {
				if (currentItem == null) {
					result = null;
				} else {
					String contentUrl = (String) currentItem.data
							.get("ThumbnailUrl");
					if (contentUrl == null) {
						result = null;
					} else {
						block.put("ContentUrl", contentUrl);

						result = createImageView(block);
					}
				}
			} else if (type.equals("ItemAvailability")) {
				if (currentItem == null) {
					result = null;
				} else {
					String availStr = (String) currentItem.data.get("Available");

					block.put("Title", availabilityText(availStr));

					result = createTextView(block);
				}
			} else if (type.equals("ItemTextField")) {
				if (currentItem == null) {
					result = null;
				} else {

					// The block's "Field" names the product field to show as text.
					String field = (String) block.get("Field");
					if (field == null) {
						result = null;
					} else {
						String text = (String) currentItem.data.get(field);
						if (text == null) {
							result = null;
						} else {
							block.put("Title", text);

							result = createTextView(block);
						}
					}
				}
			} else {
				result = super.createBlockView(block, index);
			}
		}

		return result;
	}
	
	@Override
	final void onBlockAction(HashMap map, int index) {
		// "OrderItemModule" takes precedence over "ItemModule", and with neither the superclass
		// handles the action.
		Integer orderItemModuleIdentifier = ValueConverter.toInteger(map
				.get("OrderItemModule"));
		

		if (orderItemModuleIdentifier != null) {
			Module orderItemModule = ModuleManager
					.getInstance()
					.resolveTarget(orderItemModuleIdentifier, ItemStaticBlocksView.this);

			Boolean display = ValueConverter.toBoolean(map
					.get("OrderItemModuleDisplay"));

			// Navigation happens only when display is configured as true, but Locale and OrderItem
			// are delivered either way.
			if (display != null && display == true) {
				ModuleManager.getInstance().navigateTo(orderItemModule,
						ItemStaticBlocksView.this, true, null);
			}
			
			if (locale != null) {
				ModuleManager.getInstance().deliverMessage("Locale",
						locale, this, orderItemModule);
			}

			// orderItem is whatever the last "OrderItem" message carried, and it may be null.
			ModuleManager.getInstance().deliverMessage("OrderItem", orderItem, this,
					orderItemModule);
		} else {
			Integer itemModuleIdentifier = ValueConverter.toInteger(map
					.get("ItemModule"));
			if (itemModuleIdentifier != null) {
				// Until an item has arrived there is nothing to open.
				if (currentItem == null) {
					return;
				}
				Module itemModule = ModuleManager
						.getInstance()
						.resolveTarget(itemModuleIdentifier, ItemStaticBlocksView.this);

				ModuleManager.getInstance().navigateTo(itemModule,
						ItemStaticBlocksView.this, true, (String) currentItem.data.get("Title"));

				if (locale != null) {
					ModuleManager.getInstance().deliverMessage("Locale",
							locale, this, itemModule);
				}

				ModuleManager.getInstance().deliverMessage("Item", currentItem, this,
						itemModule);
			} else {
				super.onBlockAction(map, index);
			}
		}
	}

	@Override
	public final void dispatchMessage(final String name, final Object param,
			final Module source) {
		if (name.equals("Item")) {
			ProductState item = (ProductState) param;
			// Only a different instance triggers a rebuild, and reloadBlocks runs before
			// updateBlocks fills the blocks with the item's data.
			if (currentItem != item) {
				this.currentItem = item;

				reloadBlocks();
				updateBlocks(currentItem.data, false);
			}
		} else if (name.equals("OrderItem")) {
			orderItem = (CartItem) param;
		} else if (name.equals("Locale")) {
			// Used only for later formatting and forwarding; prices already shown are not
			// reformatted until blocks are rebuilt or updated.
			locale = (ShippingRecord) param;
		} else if (name.equals("ItemUpdate")) {
			CartAction action = (CartAction) param;

			String type = (String) action.data.get("Type");
			HashMap item = ValueConverter.toMap(action.data.get("Value"));

			if (type != null && item != null) {
				if (type.equals("Update")) {
					// The update map refreshes blocks first. Availability and both price types are
					// then re-rendered with the same formatting createBlockView uses, each only
					// when the update contains its field.
					updateBlocks(item, true);

					String availStr = (String) item.get("Available");
					if (availStr != null) {
						updateBlocksOfType("ItemAvailability",
								availabilityText(availStr));
					}

					String priceStr = (String) item.get("Price");
					if (priceStr != null) {
						float price = ValueConverter.toFloat(priceStr);

						updateBlocksOfType(
								"ItemPrice",
								CartManager.getInstance().formatPrice(price,
										locale));
					}
					
					priceStr = (String) item.get("ReferencePrice");
					if (priceStr != null) {
						float price = ValueConverter.toFloat(priceStr);

						updateBlocksOfType(
								"ItemReferencePrice",
								CartManager.getInstance().formatPrice(price,
										locale));
					}
				}
			}
		}
	}
	
	/**
	 * Set by "Locale" messages, passed to formatPrice and forwarded to opened modules; it may be
	 * null.
	 */
	protected ShippingRecord locale;
	
	protected ProductState currentItem;
	protected CartItem orderItem;
}
