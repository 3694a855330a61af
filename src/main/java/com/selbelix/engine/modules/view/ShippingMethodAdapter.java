/*
 * Builds the rows of a single-choice list of PaymentRecord items used as shipping methods, each
 * showing a title, description and optional price. The price is formatted by CartManager for
 * listView.locale and hidden when the record has none. A row's radio button is checked when its
 * position equals listView.selectedIndex. The button only displays state; row taps go to listView,
 * and each row's id is its position plus 10000.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.PaymentRecord;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;

public final class ShippingMethodAdapter extends ArrayAdapter<PaymentRecord> {
	
	final ShippingMethodListView listView;
	private LayoutInflater inflater;
	
	
	public ShippingMethodAdapter(ShippingMethodListView listView, Context context, 
								 ArrayList<PaymentRecord> shippingMethods,
								 LayoutInflater inflater) {
		super(context, 0, shippingMethods);
		this.listView = listView;
		this.inflater = inflater;
	}

	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Colors, the radio button setup and the click listener are applied only when a row is
		// inflated; recycled rows already have them.
		boolean newConvertView = false;
		if (convertView == null) {
			newConvertView = true;
			convertView = inflater.inflate(LayoutResources.shippingmethodlistview_list_item, parent, false);
		}
		
		TextView textviewTitle = (TextView)convertView.findViewById(ViewIdResources.textviewTitle);
		TextView textviewPrice = (TextView)convertView.findViewById(ViewIdResources.textviewPrice);
		TextView textviewSubtitle = (TextView)convertView.findViewById(ViewIdResources.textviewSubtitle);
		RadioButton radioButton = (RadioButton)convertView.findViewById(ViewIdResources.radioButton);
		
		Drawable rowBackgroundDrawable;
		// Rows alternate between the RowBackground1 and RowBackground2 drawables, with light grey
		// defaults.
		if (position % 2 == 0)
			rowBackgroundDrawable = listView.getModuleData().getDrawable("RowBackground1", 0xFFF0F0F0);
		else
			rowBackgroundDrawable = listView.getModuleData().getDrawable("RowBackground2", 0xFFE5E5E5);
		
		if (newConvertView) {
			textviewTitle.setTextColor(listView.getModuleData().getColor("Title", 0xFF000000));
			textviewSubtitle.setTextColor(listView.getModuleData().getColor("Text", 0xFF999999));
			textviewPrice.setTextColor(listView.getModuleData().getColor("Price", 0xFF666666));
			// With the radio button unclickable and given no listener, taps fall through to the
			// row and the checked state is driven only by selectedIndex.
			radioButton.setClickable(false);
			radioButton.setOnCheckedChangeListener(null);
			convertView.setOnClickListener(listView);
		}
		
		convertView.setBackgroundDrawable(rowBackgroundDrawable);
		
		PaymentRecord shippingMethod = getItem(position);
		
		textviewTitle.setText((String)shippingMethod.data.get("Title"));
		// Price is stored as a string and converted to a float before formatting. When it is
		// missing, the price view is hidden rather than showing a zero, and it is made visible
		// again if the row is recycled for a priced method.
		String priceText = (String)shippingMethod.data.get("Price");
		if (priceText != null) {
			float price = ValueConverter.toFloat(priceText);
			String formatted = CartManager.getInstance().formatPrice(price, listView.locale);
			textviewPrice.setText(formatted);
			textviewPrice.setVisibility(View.VISIBLE);
		} else
			textviewPrice.setVisibility(View.GONE);
		textviewSubtitle.setText((String)shippingMethod.data.get("Description"));
		
		// The checked state is reset on every call so a recycled row does not keep another
		// position's check.
		if (position == listView.selectedIndex)
			radioButton.setChecked(true);
		else
			radioButton.setChecked(false);

		// Offsetting by 10000 gives position 0 the id 10000.
		convertView.setId(position + 10000);
		
		return convertView;
	}

}
