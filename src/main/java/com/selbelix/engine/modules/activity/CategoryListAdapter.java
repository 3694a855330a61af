/*
 * Binds ImageRecord items to list rows for a BasicCategoryListActivity, showing a title, a row
 * background that alternates by position, and a thumbnail. Each bound row gets the id
 * `activity.itemIdOffset + position` and a tag holding the bitmap it was drawn with. Together
 * these let a recycled row that already shows this position's current thumbnail be returned
 * without rebinding. Each record's thumbnail is requested once through `activity.loadThumbnail`,
 * guarded by the record's `selected` flag. A bitmap returned at once is shown and stored on the
 * record; otherwise a placeholder stays until the record holds a bitmap.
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
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.model.ImageRecord;
import com.selbelix.engine.general.ConfigManager;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.TextView;

public final class CategoryListAdapter extends ArrayAdapter {
    /**
     * Supplies the module data (colours, drawables, config), the id offset used to mark rows, and
     * thumbnail loading.
     */
    final BasicCategoryListActivity activity;
    private LayoutInflater layoutInflater;
    
    public CategoryListAdapter(BasicCategoryListActivity activity, Context context, ArrayList objects, LayoutInflater layoutInflater) {
        // Resource id 0 is passed because getView always inflates its own row layout rather than
        // relying on the ArrayAdapter default.
        super(context, 0, objects);
        this.activity = activity;
        this.layoutInflater = layoutInflater;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The title colour is applied only to freshly inflated rows; recycled rows keep the colour
        // they were given when inflated.
        boolean firstTime = false;
        
        if(convertView == null) {
            convertView = layoutInflater.inflate(LayoutResources.basiccategorylistactivity_list_item, parent, false);
            firstTime = true;
        } else {
            // A recycled view already bound to this position is returned untouched, skipping
            // rebinding and image work, unless its record's thumbnail has arrived since.
            if (convertView.getId() == activity.itemIdOffset + position && convertView.getTag() == ((ImageRecord)getItem(position)).bitmap) {
                return convertView;
            }
        }

        TextView textViewTitle = (TextView) convertView.findViewById(ViewIdResources.textviewTitle);
        ImageView imageViewThumbnail = (ImageView) convertView.findViewById(ViewIdResources.imageviewThumbnail);

        // Even positions use RowBackground1 (default 0xfff0f0f0) and odd positions use
        // RowBackground2; e.g. position 3 gives RowBackground2. The background is set on every
        // bind because a recycled row may last have shown the other parity.
        Drawable background = (position % 2 == 0) ? activity.getModuleData().getDrawable("RowBackground1", 0xfff0f0f0) : activity.getModuleData().getDrawable("RowBackground2", 0xffe5e5e5);
        
        if (firstTime) {
            textViewTitle.setTextColor(activity.getModuleData().getColor("Title", Color.BLACK));
        }

        convertView.setBackgroundDrawable(background);
        ImageRecord record = (ImageRecord)getItem(position);

        convertView.setId(activity.itemIdOffset + position);

        String title = (String)record.data.get("Title");
        textViewTitle.setText(title);
            
        // With no bitmap yet, a configured PlaceholderImage is loaded first; the bundled
        // placeholder drawable is used when that key is absent or loading yields null.
        if (record.bitmap == null) {
            Bitmap placeholder = null;
            String placeholderURL = (String)activity.getModuleData().conf.get("PlaceholderImage");
            
            if (placeholderURL != null) {
                placeholder = ConfigManager.loadImage(placeholderURL);
            }
            
            if (placeholder != null) {
                imageViewThumbnail.setImageBitmap(placeholder);
            } else {
                imageViewThumbnail.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.placeholder));                
            }
                
            // The flag is set before the request, so each record asks for its thumbnail at most
            // once, even when loadThumbnail returns null.
            if (!record.selected) {
                record.selected = true;
                    
                String thumbnailURL = (String)record.data.get("ThumbnailUrl");
                    
                Bitmap image = activity.loadThumbnail(thumbnailURL, position);
                    
                // A null result leaves the placeholder showing; a bitmap is shown now and cached
                // on the record, so later binds take the else branch.
                if (image != null) {
                   imageViewThumbnail.setImageBitmap(image);
                    
                   record.bitmap = image;
                }
            }
        } else {
            imageViewThumbnail.setImageBitmap(record.bitmap);
        }
        // The view keeps the thumbnail it was bound with, for the recycling check above.
        convertView.setTag(record.bitmap);
            
        return convertView;
    }
}
