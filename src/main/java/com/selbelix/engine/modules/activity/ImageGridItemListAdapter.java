/*
 * Lays ProductState records out as a grid of list rows, each row a horizontal LinearLayout with
 * activity.columns cells. Each cell shows a thumbnail and, depending on the activity's
 * showItemTitle, showItemReferencePrice and showItemPrice flags, a title, a struck-through
 * reference price and a price. Styling and visibility for those flags are applied once, when a row
 * is built, and every bind then fills in text and images. Row and record indexing, hidden trailing
 * cells, cell ids from pageOffset and the once-per-record thumbnail request follow the same scheme
 * as the other grid adapter.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.FixedRatioImageView;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public final class ImageGridItemListAdapter extends ArrayAdapter<ProductState> {

	/**
	 * Supplies the column count, display flags, ratio, pageOffset, module data, price formatting
	 * context and thumbnail loading.
	 */
	final ImageGridItemListActivity activity;
	
	private LayoutInflater inflater;
	
	public ImageGridItemListAdapter(ImageGridItemListActivity _activity, Context context, ArrayList<ProductState> items, LayoutInflater layoutInflater) {
		super(context, 0, items);
		activity = _activity;
		inflater = layoutInflater;
	}
	
	// One list row holds one record per column
	@Override
	public int getCount() {
		int count = super.getCount();
		// Rounds up, so 7 records in 2 columns give (7 + 1) / 2 = 4 rows. It assumes columns is at
		// least 1.
		return (count + (this.activity.columns - 1) ) / this.activity.columns;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean newView = false;
		
		if(view == null) {
			view = new LinearLayout(getContext());
			((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout)view).setWeightSum(this.activity.columns);
			((LinearLayout)view).setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT));
			
			for(int i = 0; i < this.activity.columns; ++i) {
				View subview = inflater.inflate(LayoutResources.imagegriditemlistactivity_list_item, 
						((ViewGroup)view), 
						false);	
				// The activity handles clicks on every cell, and each cell's id, set during
				// binding, carries pageOffset plus the record index.
				subview.setOnClickListener(this.activity);
				((ViewGroup)view).addView(subview);
			}
			
			newView = true;
		}
		
		Drawable rowBackgroundDrawable = (position % 2 == 0 ? 
				activity.getModuleData().getDrawable(
						"RowBackground1",								
						0xFFF0F0F0) :
				activity.getModuleData().getDrawable(
						"RowBackground2",
						0xFFE5E5E5));		
		
		view.setBackgroundDrawable(rowBackgroundDrawable);
		
		for(int i = 0; i < this.activity.columns; ++i) {
			View layoutElement = ((ViewGroup)view).getChildAt(i);

			TextView title = (TextView)layoutElement.findViewById(ViewIdResources.textviewTitle);
			TextView price = (TextView)layoutElement.findViewById(ViewIdResources.textviewPrice);
			TextView referencePrice = (TextView)layoutElement.findViewById(ViewIdResources.textviewReferencePrice);
			ImageView thumbnailView = (ImageView)layoutElement.findViewById(ViewIdResources.imageviewThumbnail);
			
			// Everything in this block runs only for newly built rows, so recycled cells keep the
			// colours, font size, strike-through, ratio and hidden parts set here.
			if(newView) {
				if(this.activity.showItemTitle) {
					title.setTextColor(activity.getModuleData().getColor("Title", Color.BLACK));				
					// TitleFontSize is optional configuration. When present it is applied in
					// scaled sp, and when it is null the layout's size stays.
					Number fontSize = ValueConverter.toNumber(activity.getModuleData().conf.get("TitleFontSize"));
					if(fontSize != null) {
						title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.floatValue());
					}
				} else {
					title.setVisibility(View.GONE);
				}
				
				if(this.activity.showItemReferencePrice) {
					referencePrice.setTextColor(activity.getModuleData().getColor("ReferencePrice", 0xFF666666));
					// OR-ing in the strike-through flag keeps whatever paint flags the view
					// already has.
					referencePrice.setPaintFlags(referencePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					referencePrice.setVisibility(View.GONE);
				}
				
				if(this.activity.showItemPrice) {
					price.setTextColor(activity.getModuleData().getColor("Price", 0xFF666666));		
				} else {
					price.setVisibility(View.GONE);
				}
				
				((FixedRatioImageView)thumbnailView).ratio = this.activity.widthHeightRatio;
			}

			// With 2 columns, row 3 and column 1 map to record 2 * 3 + 1 = 7, and if there are
			// only 7 records (indexes 0 to 6), that cell is hidden.
			int itemPosition = this.activity.columns * position + i;

			// Cells past the last record stay hidden
			if(itemPosition >= super.getCount()) {
				layoutElement.setVisibility(View.GONE);
			} else {
				layoutElement.setVisibility(View.VISIBLE);				
				ProductState listRecord = getItem(itemPosition);				
				
				// With pageOffset 20, record 7's cell gets id 27.
				layoutElement.setId(activity.pageOffset + itemPosition);
				
				title.setText((String)listRecord.data.get("Title"));
				
				String referencePriceV = (String)listRecord.data.get("ReferencePrice");
				// The reference price shows only when the record has one and the flag is on.
				// Visibility is set on every bind because a recycled cell may have shown a
				// different record's value.
				if(referencePriceV != null && this.activity.showItemReferencePrice) {
					referencePrice.setVisibility(View.VISIBLE);
					
					float referencePriceNumber = ValueConverter.toFloat(referencePriceV);

					referencePrice.setText(CartManager.getInstance().formatPrice(referencePriceNumber, activity.itemListController.getResult()));
					
					
				} else {
					referencePrice.setVisibility(View.GONE);
				}
				
				Object priceV = listRecord.data.get("Price");
				
				if(priceV != null) {
					// Unlike the single-column list, a price that converts to 0 is still formatted
					// and shown here.
					float priceNumber = ValueConverter.toFloat((String)priceV);

					price.setText(CartManager.getInstance().formatPrice(priceNumber, activity.itemListController.getResult()));

				} else {
					// Clearing the text keeps a recycled cell from showing the previous record's
					// price.
					price.setText(null);
				}
				
				if(listRecord.bitmap == null) {
					Bitmap placeholderBitmap = null;

					// The PlaceholderImage setting is read on every bind that lacks a bitmap, and
					// the built-in drawable is used when it is unset or fails to load.
					String placeholderSrc = (String)activity.getModuleData().conf.get("PlaceholderImage");
					
					if(placeholderSrc != null) {
						placeholderBitmap = ConfigManager.loadImage(placeholderSrc);
					}
					
					if(placeholderBitmap != null)
						thumbnailView.setImageBitmap(placeholderBitmap);
					else
						thumbnailView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.placeholder));
							
					if(!listRecord.selected) {
						listRecord.selected = true;
						// The record index is passed on, and a null result keeps the placeholder
						// with no further request because selected is already set.
						Bitmap tbitmap = activity.loadThumbnail((String)listRecord.data.get("ThumbnailUrl"), itemPosition);
						if(tbitmap != null) {
							thumbnailView.setImageBitmap(tbitmap);
							listRecord.bitmap = tbitmap;
						}
					}
				} else {
					// The cached bitmap is reused directly.
					thumbnailView.setImageBitmap(listRecord.bitmap);
				}
				
			}
		}
		
		return view;
	}
}
