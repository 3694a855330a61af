/*
 * Binds ProductState records to list rows, one record per row, showing a title, a formatted price
 * and a thumbnail. getView either returns a recycled row untouched, when its id and tag still
 * match this position and the record's current bitmap, or rebinds it with an alternating
 * background, text, price and thumbnail. A missing thumbnail shows a configured placeholder, or a
 * built-in drawable if none loads, and the activity's loadThumbnail is called at most once per
 * record, with the record's selected flag marking the request. The row's id carries pageOffset
 * plus position and its tag carries the bound bitmap, and the recycling check depends on both.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cart.model.ProductState;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.TextView;

public final class BasicItemListAdapter extends ArrayAdapter<ProductState> {

	/**
	 * Supplies module data for colours, drawables and configuration, plus pageOffset, the item
	 * list controller used for price formatting, and thumbnail loading.
	 */
	final BasicItemListActivity activity;
	
	private LayoutInflater inflater;
	
	public BasicItemListAdapter(BasicItemListActivity _activity, Context context, ArrayList<ProductState> items, LayoutInflater layoutInflater) {
		super(context, 0, items);
		activity = _activity;
		inflater = layoutInflater;		
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Text colours are set only on freshly inflated rows, because recycled rows keep the
		// colours they were given.
		boolean newView = false;
		if(view == null) {
			view = inflater.inflate(LayoutResources.basicitemlistactivity_list_item, parent, false);
			newView = true;
		} else {
			// A recycled row that already shows this position needs no update, unless its record's
			// thumbnail has arrived since the row was bound
			if(view.getId() == (activity.pageOffset + position) && view.getTag() == getItem(position).bitmap)
				return view;
		}
		
		TextView title = (TextView)view.findViewById(ViewIdResources.textviewTitle);
		TextView price = (TextView)view.findViewById(ViewIdResources.textviewPrice);		
		ImageView thumbnailView = (ImageView)view.findViewById(ViewIdResources.imageviewThumbnail);

		// Rows alternate backgrounds by position, so position 4 gets RowBackground1 and position 5
		// gets RowBackground2.
		Drawable rowBackgroundDrawable = (position % 2 == 0 ? 
				activity.getModuleData().getDrawable(
						"RowBackground1",								
						0xFFF0F0F0) :
				activity.getModuleData().getDrawable(
						"RowBackground2",
						0xFFE5E5E5));		
		
		if(newView) {
			title.setTextColor(activity.getModuleData().getColor("Title", Color.BLACK));
			price.setTextColor(activity.getModuleData().getColor("Price", 0xFF666666));			
		}
		
		view.setBackgroundDrawable(rowBackgroundDrawable);

		ProductState listRecord = getItem(position);
		
		// With pageOffset 20 and position 3 the id becomes 23, which the recycling check compares
		// on a later call for the same row.
		view.setId(activity.pageOffset + position);
				
		title.setText((String)listRecord.data.get("Title"));
		
		Object priceV = listRecord.data.get("Price");
		
		if(priceV != null) {
			// The price is stored as a string, and a value converting to 0, such as "0", leaves
			// the price text empty, just as a missing price does.
			float priceNumber = ValueConverter.toFloat((String)priceV);
			if(priceNumber != 0) {
				// Formatting goes through the shared CartManager together with the item list
				// controller's result.
				price.setText(CartManager.getInstance().formatPrice(priceNumber, activity.itemListController.getResult()));
			} else {
				price.setText(null);
			}
		} else {
			price.setText(null);
		}
		
		if(listRecord.bitmap == null) {
			Bitmap placeholderBitmap = null;
			// The placeholder comes from the PlaceholderImage setting, and if it is unset or fails
			// to load, the built-in placeholder drawable is used.
			String placeholderSrc = (String)activity.getModuleData().conf.get("PlaceholderImage");
			
			if(placeholderSrc != null) {
				placeholderBitmap = ConfigManager.loadImage(placeholderSrc);
			}
			
			if(placeholderBitmap != null)
				thumbnailView.setImageBitmap(placeholderBitmap);
			else
				thumbnailView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.placeholder));
					
			// Request the thumbnail only once per record
			if(!listRecord.selected) {
				listRecord.selected = true;
				// A non-null result is shown at once and cached on the record. A null result
				// leaves the placeholder in place, and since selected is already true, later calls
				// do not ask again.
				Bitmap tbitmap = activity.loadThumbnail((String)listRecord.data.get("ThumbnailUrl"), position);
				if(tbitmap != null) {
					thumbnailView.setImageBitmap(tbitmap);
					listRecord.bitmap = tbitmap;
				}
			}
		} else {
			// A cached bitmap is reused directly, with no further load.
			thumbnailView.setImageBitmap(listRecord.bitmap);
		}
		// The row keeps the thumbnail it was bound with, for the recycling check above
		view.setTag(listRecord.bitmap);
		
		return view;
	}	
}
