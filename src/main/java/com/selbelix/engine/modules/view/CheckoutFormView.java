/*
 * Fills a form from an order message and can hide the whole form depending on one order field. On
 * "Order", an "OptionalVisibility" config with "Field" and "Value" decides whether the view is
 * shown. When it is shown, each configured field whose name resolves to a value in the order data
 * is copied into the form in one setFieldValues call. Every other message goes to the base form.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.cart.model.Cart;
import com.selbelix.engine.helpers.QueryStringCodec;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckoutFormView extends BasicFormView {
	
	/* CONSTRUCT */
	
	public CheckoutFormView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CheckoutFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CheckoutFormView(Context context) {
		super(context);
	}
	
	/* OVERRIDE */
	
	@Override
	public void dispatchMessage(String message, Object object, Module sender) {
		if (message.equals("Order")) {
			Cart checkout = (Cart)object;
			// Without this config, or with either key missing, visibility is left as it was.
			HashMap optionalVisibility = ValueConverter.toMap(getModuleData().conf.get("OptionalVisibility"));
			if (optionalVisibility != null) {
				String optionalField = (String)optionalVisibility.get("Field");
				String optionalValue = (String)optionalVisibility.get("Value");
				if (optionalField != null && optionalValue != null) {
					String optionalValueFound = (String)checkout.data.get(optionalField); 
					// The comparison is exact and case-sensitive. A missing order field also hides
					// the form, and a later matching order shows it again.
					if (optionalValueFound == null || !optionalValueFound.equals(optionalValue)) {
						this.setVisibility(View.GONE);
						return;
					}
					this.setVisibility(View.VISIBLE);
				}
			}
			HashMap values = new HashMap();
			ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
			if (fields != null) {
				for (Object field : fields) {
					HashMap fieldData = ValueConverter.toMap(field);
					if (fieldData != null) {
						String fieldName = (String)fieldData.get("Name");
						if (fieldName != null) {
							// Field names are resolved against the order data through
							// QueryStringCodec.getValue rather than by a direct map lookup.
							String fieldValue = QueryStringCodec.getValue(fieldName, checkout.data);
							if (fieldValue != null) {
								values.put(fieldName, fieldValue);
							}
						}
					}
				}
				// Nothing is set when no field resolved, so values already in the form stay.
				if (values.size() > 0) {
					setFieldValues(values);
				}
			}
			// "Order" is handled entirely here and never reaches the base class.
			return;
		}
		super.dispatchMessage(message, object, sender);
	}
}
