/*
 * Builds the rows of a single-choice list of AddressRecord items, each showing a title,
 * description and thumbnail loaded from a URL. A row's radio button is checked when its position
 * equals listView.selectedIndex. The button only displays state; taps on the row go to listView,
 * which receives views whose ids are the position plus 10000.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.cart.model.AddressRecord;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;

public final class PaymentMethodAdapter extends ArrayAdapter<AddressRecord> {
	
	final PaymentMethodListView listView;
	private LayoutInflater inflater;
	
	
	public PaymentMethodAdapter(PaymentMethodListView listView, Context context, 
								ArrayList<AddressRecord> addressRecords,
								LayoutInflater inflater) {
		super(context, 0, addressRecords);
		this.listView = listView;
		this.inflater = inflater;
	}

	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Colors, the radio button setup and the click listener are applied only to newly inflated
		// rows; recycled rows keep them.
		boolean newConvertView = false;
		if (convertView == null) {
			newConvertView = true;
			convertView = inflater.inflate(LayoutResources.paymentmethodlistview_list_item, parent, false);
		}
		
		TextView textviewTitle = (TextView)convertView.findViewById(ViewIdResources.textviewTitle);
		TextView textviewSubtitle = (TextView)convertView.findViewById(ViewIdResources.textviewSubtitle);
		RadioButton radioButton = (RadioButton)convertView.findViewById(ViewIdResources.radioButton);
		AssetImageView imageviewThumbnail = (AssetImageView)convertView.findViewById(ViewIdResources.imageviewThumbnail);
		
		Drawable rowBackgroundDrawable;
		// Even rows use RowBackground1 and odd rows RowBackground2, with light grey defaults.
		if (position % 2 == 0)
			rowBackgroundDrawable = listView.getModuleData().getDrawable("RowBackground1", 0xFFF0F0F0);
		else
			rowBackgroundDrawable = listView.getModuleData().getDrawable("RowBackground2", 0xFFE5E5E5);
		
		if (newConvertView) {
			textviewTitle.setTextColor(listView.getModuleData().getColor("Title", 0xFF000000));
			textviewSubtitle.setTextColor(listView.getModuleData().getColor("Text", 0xFF999999));
			// The radio button is made unclickable and has no change listener, so taps reach the
			// row's listener and the checked state changes only here.
			radioButton.setClickable(false);
			radioButton.setOnCheckedChangeListener(null);
			convertView.setOnClickListener(listView);
		}
		
		convertView.setBackgroundDrawable(rowBackgroundDrawable);
		
		AddressRecord addressRecord = getItem(position);
		textviewTitle.setText((String)addressRecord.data.get("Title"));
		textviewSubtitle.setText((String)addressRecord.data.get("Description"));
		// The thumbnail is fetched from the record's ThumbnailUrl with CachePolicy.Cache.
		imageviewThumbnail.setImageFromUrl((String)addressRecord.data.get("ThumbnailUrl"), CachePolicy.Cache);
		
		// The checked state is set on every call because a recycled row still carries the state of
		// the position it showed before.
		if (position == listView.selectedIndex)
			radioButton.setChecked(true);
		else
			radioButton.setChecked(false);

		// The id is offset by 10000, so position 2 gets id 10002.
		convertView.setId(position + 10000);
		
		return convertView;
	}

}
