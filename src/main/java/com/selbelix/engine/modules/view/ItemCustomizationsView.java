/*
 * Shows one labelled, bordered text field for each customization control of the product it
 * receives, and answers validation requests about the required ones. An "Item" message carries a
 * ProductState whose "Customization" list drives rebuildViews, which removes the previous fields
 * and builds a title view and a value view per control, keyed by control Id in titleViews,
 * valueViews and requiredViews. An "Action" message reads those maps to check the required fields
 * against minChars and replies to the sender with a "ValidationResult" map. initialize must run
 * before any message, since it creates the maps and spacings that rebuildViews uses.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.holoeverywhere.widget.TextView;

public class ItemCustomizationsView extends LinearViewModule {

	/**
	 * Converts the fixed dp spacings to pixels, creates the three view maps and hides the view,
	 * which stays invisible until a non-empty control list is built.
	 */
	@Override
	public final void initialize() {
		verticalPadding = BitmapUtils.dpToPx(10);
		horizontalPadding = BitmapUtils.dpToPx(10);
		itemSpacing = BitmapUtils.dpToPx(20);
		fieldPadding = BitmapUtils.dpToPx(4);
		
		setBackgroundDrawable(getModuleData().getDrawable(
				"Background", 0xffffffff));
		
		loaded = false;
		valueViews = new HashMap();
		titleViews = new HashMap();
		requiredViews = new HashMap();

		setOrientation(LinearLayout.VERTICAL);
		setPadding(horizontalPadding, verticalPadding, horizontalPadding,
				verticalPadding);
		setVisibility(View.INVISIBLE);
	}

	public ItemCustomizationsView(final Context context) {
		super(context);

	}

	public ItemCustomizationsView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		
	}

	public ItemCustomizationsView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
	}

	/**
	 * Sends the current orderItem's data to the parent module as an "Update" CartAction under
	 * "OrderItemUpdate". It does nothing when there is no parent reference, the parent is gone, or
	 * no product with controls has been loaded yet.
	 */
	final void sendOrderItemUpdate() {
		if (getModuleData().parentRef == null
				|| getModuleData().parentRef.get() == null || orderItem == null) {
			return;
		}

		CartAction action = new CartAction();

		action.data.put("Type", "Update");
		action.data.put("Value", orderItem.data);
		
		ModuleManager.getInstance().deliverMessage("OrderItemUpdate", action, ItemCustomizationsView.this,
				getModuleData().parentRef.get());
	}

	@Override
	public final void dispatchMessage(final String name, final Object param,
			final Module source) {
		if (name.equals("Item")) {
			// The same ProductState instance is not rebuilt, so text already in the fields
			// survives. When loaded is false because the last product had no controls, the same
			// instance is processed again.
			if (param == currentItem && loaded) {
				return;
			}

			currentItem = (ProductState) param;

			ArrayList controls = DataMap.getOrCreateList(currentItem.data,
					"Customization", false);
			// With no "Customization" list the fields are cleared and hidden, and orderItem keeps
			// whatever it held before.
			if (controls == null) {
				rebuildViews(null);

				loaded = false;
			} else {
				orderItem = new CartItem();
				rebuildViews(controls);

				loaded = true;
			}
		} else if (name.equals("Action")) {
			// The reply starts as a success with the all-valid message, and it is sent back to the
			// source for every "Action" message, not only "Validate".
			HashMap result = new HashMap();
			result.put("Code", "Success");
			result.put("Message",
					getContext().getString(
							StringResourceIds.field_validation_all_valid));

			String action = (String) param;

			if (action.equals("Validate")) {
				// Keys come from a HashMap, so when several required fields are too short, the one
				// reported is the first in hash order rather than the topmost on screen. Example
				// with minChars 1: an empty required field titled "Size" fails, and the message
				// becomes "Size", a space, then the required-field string.
				Set<String> keys = requiredViews.keySet();
				for (String s : keys) {
					TextView view = (TextView) requiredViews.get(s);
					if (view.getText().length() < minChars) {
						// Validation failed
						result.put("Code", "Failed");

						TextView titleView = (TextView) titleViews.get(s);
						String message = titleView.getText().toString();

						if (minChars > 1) {
							result.put(
									"Message",
									message
											+ " "
											+ String.format(
													Locale.US,
													getContext().getString(
															StringResourceIds.field_validation_requires_min_chars),
													minChars));
						} else {
							result.put(
									"Message",
									message
											+ " "
											+ getContext()
													.getString(
															StringResourceIds.field_validation_required_field));
						}

						// Only the first failing field is reported.
						break;
					}
				}
			}

			ModuleManager.getInstance().deliverMessage("ValidationResult",
					result, this, source);
		}

	}

	/**
	 * Only views tracked in the maps are removed before building, so other children of this layout
	 * stay in place.
	 */
	private void rebuildViews(final ArrayList controls) {
		Collection<TextView> titles = titleViews.values();
		Iterator<TextView> iter = titles.iterator();
		while (iter.hasNext()) {
			TextView view = iter.next();

			removeView(view);
		}

		titleViews.clear();

		Collection<TextView> values = valueViews.values();
		Iterator<TextView> valueIter = values.iterator();
		while (valueIter.hasNext()) {
			TextView view = valueIter.next();

			removeView(view);
		}

		valueViews.clear();
		requiredViews.clear();

		if (controls == null || controls.size() == 0) {
			setVisibility(View.INVISIBLE);

			return;
		}

		setVisibility(View.VISIBLE);
		

		for (Object obj : controls) {
			// Entries that are not maps or that lack "Id" are skipped, and a missing "Name" falls
			// back to the Id. "Required" counts only when Boolean.parseBoolean accepts it, meaning
			// "true" in any letter case.
			final HashMap control = ValueConverter.toMap(obj);
			if (control == null) {
				continue;
			}

			String identifier = (String) control.get("Id");
			if (identifier == null) {
				continue;
			}

			String identifierTitle = (String) control.get("Name");
			if (identifierTitle == null) {
				identifierTitle = identifier;
			}

			boolean required = false;
			String requiredStr = (String) control.get("Required");
			if (requiredStr != null) {
				required = Boolean.parseBoolean(requiredStr);
			}
			
			TextView titleView = new TextView(getContext());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			titleView.setTextColor(getModuleData().getColor("Title", 0xff000000));
			titleView.setText(identifierTitle);

			// titleViews holds only the titles built so far, so the first title gets no top
			// spacing.
			if (titleViews.size() > 0) {
				titleView.setPadding(0, itemSpacing, 0, 0);
			}

			this.addView(titleView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// A repeated Id replaces the earlier entry in each map, while the earlier views stay
			// in the layout untracked.
			titleViews.put(identifier, titleView);

			TextView valueView = new TouchInterceptTextView(this,
					getContext());
			
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			valueView.setTextColor(getModuleData().getColor("Title", 0xff000000));
			// The field is fixed at two lines, and longer text scrolls inside it through
			// ScrollingMovementMethod.
			valueView.setLines(2);
			valueView.setMaxLines(2);
			valueView.setVerticalScrollBarEnabled(true);
			valueView.setMovementMethod(new ScrollingMovementMethod());

			valueView.setPadding(fieldPadding, fieldPadding, fieldPadding,
					fieldPadding);

			valueView.setBackgroundDrawable(getResources().getDrawable(
					DrawableIds.rect_border));
			
			valueView.setOnClickListener(new CustomizationClickListener(ItemCustomizationsView.this, valueView, identifierTitle, identifier));
			
			addView(valueView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			valueViews.put(identifier, valueView);

			if (required) {
				requiredViews.put(identifier, valueView);
			}
		}
	}
	
	
	protected ProductState currentItem;
	protected CartItem orderItem;
	
	/**
	 * True only after a product with a "Customization" list was built, and it controls the early
	 * return in dispatchMessage.
	 */
	protected boolean loaded;
	
	/**
	 * All three maps go from control Id to view; requiredViews holds the same value views as
	 * valueViews, for required controls only.
	 */
	protected HashMap valueViews;
	protected HashMap titleViews;
	protected HashMap requiredViews;
	
	protected int verticalPadding, horizontalPadding;
	protected int itemSpacing;
	protected int fieldPadding;
	
	/**
	 * Minimum text length for a required field; with 1, any non-empty text passes.
	 */
	protected int minChars = 1;

}
