/*
 * Lays ImageRecord thumbnails out as a grid built from list rows, where each row is a horizontal
 * LinearLayout with activity.columns cells. getCount converts the record count into a row count,
 * rounding up, and getView maps a row position and a column to a record index. Cells past the last
 * record are hidden. Each other cell gets the id itemIdOffset plus its record index, and the
 * activity handles its clicks, and shows the cached thumbnail or a placeholder while requesting
 * the thumbnail once per record.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.cart.model.ImageRecord;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.FixedRatioImageView;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.LinearLayout;

public final class ImageGridCategoryListAdapter extends ArrayAdapter<ImageRecord> {

	final ImageGridCategoryListActivity activity;
	
	private LayoutInflater inflater;
	
	public ImageGridCategoryListAdapter(ImageGridCategoryListActivity _activity, Context context, ArrayList<ImageRecord> items, LayoutInflater layoutInflater) {
		super(context, 0, items);
		activity = _activity;
		inflater = layoutInflater;
	}
	
	// One list row holds one record per column
	@Override
	public int getCount() {
		int count = super.getCount();
		// Ceiling division: 10 records in 3 columns give (10 + 2) / 3 = 4 rows, the last holding
		// one record. It assumes columns is at least 1.
		return (count + (this.activity.columns - 1) ) / this.activity.columns;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean newView = false;
		
		if(view == null) {
			// A row and its cells are built only when there is no view to recycle, and the weight
			// sum matches the column count.
			view = new LinearLayout(getContext());
			((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout)view).setWeightSum(this.activity.columns);
			((LinearLayout)view).setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT));
			
			for(int i = 0; i < this.activity.columns; ++i) {
				View subview = inflater.inflate(LayoutResources.imagegridcategorylistactivity_list_item, 
						((ViewGroup)view), 
						false);	
				// The activity listens for clicks on every cell, and each cell's id, set during
				// binding, carries the record index.
				subview.setOnClickListener(this.activity);
				((ViewGroup)view).addView(subview);
			}
			
			newView = true;
		}
		
		// The background alternates per grid row, not per record.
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

			ImageView thumbnailView = (ImageView)layoutElement.findViewById(ViewIdResources.imageviewThumbnail);
			
			// The width-to-height ratio is set only on newly built cells, and recycled cells keep
			// it.
			if(newView) {
				((FixedRatioImageView)thumbnailView).ratio = this.activity.widthHeightRatio;
			}

			// With 3 columns, row 2 and column 1 map to record 3 * 2 + 1 = 7.
			int itemPosition = this.activity.columns * position + i;

			// Cells past the last record stay hidden
			if(itemPosition >= super.getCount()) {
				// This compares against the record count from super, not the row count from
				// getCount.
				layoutElement.setVisibility(View.GONE);
			} else {
				// Visibility is restored because a recycled cell may have been hidden in its
				// previous row.
				layoutElement.setVisibility(View.VISIBLE);				
				ImageRecord listRecord = getItem(itemPosition);				
				
				// With itemIdOffset 100 the cell for record 7 gets id 107.
				layoutElement.setId(activity.itemIdOffset + itemPosition);
				
				if(listRecord.bitmap == null) {
					Bitmap placeholderBitmap = null;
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
						// The record index, not the row position, is passed on to loadThumbnail.
						Bitmap tbitmap = activity.loadThumbnail((String)listRecord.data.get("ThumbnailUrl"), itemPosition);
						if(tbitmap != null) {
							thumbnailView.setImageBitmap(tbitmap);
							listRecord.bitmap = tbitmap;
						}
					}
				} else {
					thumbnailView.setImageBitmap(listRecord.bitmap);
				}
				
			}
		}
		
		return view;
	}
}
