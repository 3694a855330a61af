/*
 * Builds the rows of a cart list, each showing a product title, price per item, quantity, a
 * summary of chosen variations and customizations, and a thumbnail. Row data is read from
 * itemView.items by position, and product details come from itemView.itemsById, keyed by the
 * line's ItemId. Until that ProductState exists, a row shows a loading title with no price or
 * combination. startSelection, toggleSelection and endSelection keep a set of selected positions,
 * whose rows get a contrast-adjusted background. Row clicks, long clicks and up/down button clicks
 * all go to itemView, and each row's view id is set to its position.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.drawables.TintedColorDrawable;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.widget.CrystalButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.TextView;

public final class OrderItemAdapter extends ArrayAdapter<HashMap<String, Object>> {
	
	/**
	 * Owner that supplies the configuration, item lists, locale, thumbnail loading and every click
	 * listener used by the rows.
	 */
	final OrderItemView itemView;

	private LayoutInflater inflater;
	
	/**
	 * While false, toggleSelection does nothing and getView draws every row with its plain
	 * background.
	 */
	private boolean selectionEnabled;
	/**
	 * Holds list positions. It is cleared at both the start and the end of selection mode, so no
	 * earlier selection carries over.
	 */
	HashSet<Integer> selectedPositions;

	
	public OrderItemAdapter(OrderItemView itemView, Context context, ArrayList<HashMap<String, Object>> objects, LayoutInflater inflater) {
		super(context, 0, objects);
		this.itemView = itemView;
		this.inflater = inflater;
		selectionEnabled = false;
		selectedPositions = new HashSet<Integer>();
	}

	
	/**
	 * Nothing here redraws rows; a changed background only appears the next time getView runs for
	 * that row.
	 */
	public final void startSelection() {
		selectionEnabled = true;
		selectedPositions.clear();
	}
	
	
	/**
	 * Flips membership of the position, so toggling 3 twice leaves it unselected; calls outside
	 * selection mode are ignored.
	 */
	public final void toggleSelection(int position) {
		if (selectionEnabled) {
			if (!selectedPositions.contains(position))
				selectedPositions.add(position);
			else
				selectedPositions.remove(position);
		}
	}
	
	
	public final void endSelection() {
		selectionEnabled = false;
		selectedPositions.clear();
	}
	
	
	/**
	 * Returns 0 outside selection mode, because endSelection empties the set.
	 */
	public final int getSelectedCount() {
		return selectedPositions.size();
	}
	
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Only freshly inflated rows get listeners, colors and font size; a recycled row keeps
		// what it was given when it was first created.
		boolean newConvertView = convertView == null;
		if (newConvertView) {
			convertView = inflater.inflate(LayoutResources.orderitemview_list_item, parent, false);
			convertView.setOnLongClickListener(itemView);
			convertView.setOnClickListener(itemView);
		}
		
		TextView textviewTitle = (TextView)convertView.findViewById(ViewIdResources.textviewTitle);
		TextView textviewCombination = (TextView)convertView.findViewById(ViewIdResources.textviewCombination);
		TextView textviewPrice = (TextView)convertView.findViewById(ViewIdResources.textviewPrice);
		ImageView imageviewThumbnail = (ImageView)convertView.findViewById(ViewIdResources.imageviewThumbnail);
		TextView textviewQuantity = (TextView)convertView.findViewById(ViewIdResources.textviewQuantity);
		
		Drawable rowBackgroundDrawable;
		// Even and odd rows alternate between the RowBackground1 and RowBackground2 drawables,
		// falling back to the given light greys.
		if (position % 2 == 0)
			rowBackgroundDrawable = itemView.getModuleData().getDrawable("RowBackground1", 0xFFF0F0F0);
		else
			rowBackgroundDrawable = itemView.getModuleData().getDrawable("RowBackground2", 0xFFE5E5E5);
		
		if (newConvertView) {
			textviewTitle.setTextColor(itemView.getModuleData().getColor("Title", 0xFF000000));
			
			// TitleFontSize is optional; when absent or not a number, the layout's own text size
			// stays.
			Number titleFontSize = ValueConverter.toNumber(itemView.getModuleData().conf.get("TitleFontSize"));
			if (titleFontSize != null)
				textviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize.floatValue());
			
			textviewCombination.setTextColor(itemView.getModuleData().getColor("Text", 0xFF999999));
			textviewPrice.setTextColor(itemView.getModuleData().getColor("Text", 0xFF999999));
			textviewQuantity.setTextColor(itemView.getModuleData().getColor("Text", 0xFF999999));
			CrystalButton buttonUp = (CrystalButton)convertView.findViewById(ViewIdResources.buttonUp);
			CrystalButton buttonDown = (CrystalButton)convertView.findViewById(ViewIdResources.buttonDown);
			buttonUp.setTextColor(itemView.getModuleData().getColor("ButtonTitle", 0xFFFFFFFF));
			buttonDown.setTextColor(itemView.getModuleData().getColor("ButtonTitle", 0xFFFFFFFF));
			buttonUp.setTintColor(itemView.getModuleData().getColor("ButtonBackground", 0xFF666666));
			buttonDown.setTintColor(itemView.getModuleData().getColor("ButtonBackground", 0xFF666666));
			buttonUp.setOnClickListener(itemView);
			buttonDown.setOnClickListener(itemView);
		}
		
		// A row is drawn with the contrast-adjusted background only while selection mode is on and
		// its position is in the set.
		convertView.setBackgroundDrawable(selectionEnabled &&
										  selectedPositions.contains(position) ? TintedColorDrawable.adjustContrast(rowBackgroundDrawable) :
										  								         rowBackgroundDrawable);
		
		// The line is rebuilt from itemView.items on every call, so the row always reflects the
		// current cart data at this position.
		HashMap<String, Object> cartItemData = ValueConverter.toMap(itemView.items.get(position));
		CartItem cartItem = new CartItem(cartItemData);
		
		// A null state means the product details for this ItemId are not loaded yet; every
		// state-based field below falls back to an empty or loading value.
		ProductState state = (ProductState)itemView.itemsById.get((String)cartItem.data.get("ItemId"));
		HashMap<String, Object> combination = null;
		if (state != null)
			combination = cartItem.findOverride(state);
		
		// The shared listeners in itemView can tell which row was clicked from this id, which
		// equals the position.
		convertView.setId(position);
		
		if (state != null) {
			textviewTitle.setText((String)state.data.get("Title"));
		} else {
			textviewTitle.setText(StringResourceIds.loading_dotdotdot);
		}
		
		// A Price in the matching combination override beats the product's base Price. With
		// neither, the price is 0, and it is then formatted for itemView.locale and inserted into
		// the x_each string.
		if (state != null) {
			String pricePerItemString = (String)state.data.get("Price");
			if (combination != null && combination.containsKey("Price"))
				pricePerItemString = (String)combination.get("Price");
			
			float pricePerItem = 0;
			if (pricePerItemString != null)
				pricePerItem = ValueConverter.toFloat(pricePerItemString);
			
			String formattedPricePerItem = CartManager.getInstance().formatPrice(pricePerItem, itemView.locale);
			
			String eachString = itemView.getResources().getString(StringResourceIds.x_each);
			String priceString = String.format(Locale.US, eachString, formattedPricePerItem);
			textviewPrice.setText(priceString);
		} else {
			textviewPrice.setText("");
		}
		
		Number quantity;
		// Whole quantities are shown without decimals, e.g. 2.0 shows "2" while 2.5 shows "2.5".
		// A line without a Quantity shows none.
		if ((quantity = ValueConverter.toNumber(cartItem.data.get("Quantity"))) == null)
			textviewQuantity.setText("");
		else if (quantity.floatValue() ==
			quantity.intValue())
			textviewQuantity.setText(Integer.toString(quantity.intValue()));
		else
			textviewQuantity.setText(quantity.toString());
		
		// Pairs are written as "Name: Value" and joined with ", ", variations first, then
		// customizations, for example "Size: M, Color: Red".
		String combinationString = null;
		HashMap<String, Object> cartCombination = ValueConverter.toMap(cartItem.data.get("Combination"));
		// The combination can only be described once the product data is loaded
		if (cartCombination != null && state != null) {
			
			// Add variations
			ArrayList<Object> cartVariations = DataMap.getOrCreateList(cartCombination, "Variation", false);
			// Any cart variation whose Id or ValueId is missing, or that has no match in the
			// product data or lacks a name, is skipped silently rather than shown partly.
			if (cartVariations != null) {
				for (Object objectCartVariation : cartVariations) {
					HashMap<String, Object> cartVariation = ValueConverter.toMap(objectCartVariation);
					if (cartVariation == null)
						continue;
					
					String variationId = (String)cartVariation.get("Id");
					if (variationId == null)
						continue;
					
					String valueId = (String)cartVariation.get("ValueId");
					if (valueId == null)
						continue;

					// A linear search by Id; resetting variation after each mismatch leaves it
					// null when nothing matches.
					ArrayList<Object> variations = DataMap.getOrCreateList(state.data, "Variation", false);
					HashMap<String, Object> variation = null;
					if (variations != null) {
						for (Object objectVariation : variations) {
							variation = ValueConverter.toMap(objectVariation);
							String id = (String)variation.get("Id");
							if (id != null && id.equals(variationId))
								break;
							variation = null;
						}
					}
					
					if (variation == null)
						continue;
					
					// The same search pattern finds the chosen value inside the matched
					// variation's Value list.
					ArrayList<Object> values = DataMap.getOrCreateList(variation, "Value", false);
					HashMap<String, Object> value = null;
					if (values != null) {
						for (Object objectValue : values) {
							value = ValueConverter.toMap(objectValue);
							String id = (String)value.get("Id");
							if (id != null && id.equals(valueId))
								break;
							value = null;
						}
					}
					
					if (value == null)
						continue;
					
					String variationName = (String)variation.get("Name");
					if (variationName == null)
						continue;
					
					String valueName = (String)value.get("Name");
					if (valueName == null)
						continue;
					
					// The first pair has no leading separator; each later one is appended after ",
					// ".
					if (combinationString == null) {
						combinationString = String.format(Locale.US, "%s: %s",
														  variationName, valueName);
					} else {
						combinationString += String.format(Locale.US, ", %s: %s",
														   variationName, valueName);
					}
					
				}
			}
			
			// Add customizations
			ArrayList<Object> cartCustomizations = DataMap.getOrCreateList(cartCombination, "Customization", false);
			if (cartCustomizations != null) {
				for (Object objectCartCustomization : cartCustomizations) {
					HashMap<String, Object> cartCustomization = ValueConverter.toMap(objectCartCustomization);
					if (cartCustomization == null)
						continue;
					
					String customizationId = (String)cartCustomization.get("Id");
					if (customizationId == null)
						continue;
					
					String customizationValue = (String)cartCustomization.get("Value");
					if (customizationValue == null)
						continue;

					ArrayList<Object> customizations = DataMap.getOrCreateList(state.data, "Customization", false);
					HashMap<String, Object> customization = null;
					if (customizations != null) {
						for (Object objectCustomization : customizations) {
							customization = ValueConverter.toMap(objectCustomization);
							String id = (String)customization.get("Id");
							if (id != null && id.equals(customizationId))
								break;
							customization = null;
						}
					}
					
					if (customization == null)
						continue;
					
					String customizationName = (String)customization.get("Name");
					if (customizationName == null)
						continue;
					
					// Customization text is cut to its first five characters plus an ellipsis when
					// longer, so "Happy Birthday" shows "Happy…" while "Hi" stays "Hi".
					int length = customizationValue.length();
					int preview = Math.min(5, length);
					customizationValue = customizationValue.substring(0, preview);
					if (length > 5)
						customizationValue += "\u2026";
					
					if (combinationString == null) {
						combinationString = String.format(Locale.US, "%s: %s",
														  customizationName,
														  customizationValue);
					} else {
						combinationString += String.format(Locale.US, ", %s: %s",
														   customizationName,
														   customizationValue);
					}
					
				}
			}
		}
		
		// The combination line is hidden when no pair could be built, including while the product
		// is still loading.
		if (combinationString != null) {
			textviewCombination.setVisibility(View.VISIBLE);
			textviewCombination.setText(combinationString);
		} else
			textviewCombination.setVisibility(View.GONE);
		
		// A cached state.bitmap is shown directly. Otherwise a placeholder is shown: the
		// configured PlaceholderImage if it loads, else the built-in placeholder drawable.
		if (state != null) {
			if (state.bitmap == null) {
				Bitmap placeholderImage = null;
				String placeholderPath = (String)itemView.getModuleData().conf.get("PlaceholderImage");
				if (placeholderPath != null) {
					ConfigManager.getInstance();
					placeholderImage = ConfigManager.loadImage(placeholderPath);
				}
				
				if (placeholderImage != null)
					imageviewThumbnail.setImageBitmap(placeholderImage);
				else
					imageviewThumbnail.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.placeholder));
				
				// state.selected marks that a thumbnail load was already requested, so redrawing
				// the row does not ask again. If loadThumbnail returns a bitmap at once, it
				// replaces the placeholder.
				if (!state.selected) {
					state.selected = true;
					Bitmap bitmap = itemView.loadThumbnail((String)state.data.get("ThumbnailUrl"), position);
					if (bitmap != null)
						imageviewThumbnail.setImageBitmap(bitmap);
				}
			} else
				imageviewThumbnail.setImageBitmap(state.bitmap);
		} else
			imageviewThumbnail.setImageBitmap(null);
		
		return convertView;
	}

}
