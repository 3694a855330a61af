/*
 * Binds IconListItem objects to icon_list_item rows, each showing the item's label and, when
 * present, its drawable. Recycled rows arrive as convertView, so every bound field is set again on
 * each call.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.TextView;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;

public final class IconListAdapter extends ArrayAdapter {

    public IconListAdapter(Context context,
            List objects) {
        // Resource id 0 is passed because getView inflates the rows itself.
        super(context, 0, objects);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null)
            view = inflater.inflate(LayoutResources.icon_list_item, parent,
                    false);

        // Items must be IconListItem; any other object throws ClassCastException.
        IconListItem item = (IconListItem) getItem(position);

        if (view != null) {
            TextView label = (TextView) view
                    .findViewById(ViewIdResources.textviewLabel);
            // A null label becomes empty text, so a recycled row does not keep an old label.
            if (item.label != null)
                label.setText(item.label);
            else
                label.setText("");

            ImageView icon = (ImageView) view
                    .findViewById(ViewIdResources.imageviewIcon);
            // A missing icon is hidden with GONE, which frees its space. VISIBLE is set again
            // because a recycled row may be hidden.
            if (item.icon != null) {
                icon.setImageDrawable(item.icon);
                icon.setVisibility(View.VISIBLE);
            } else
                icon.setVisibility(View.GONE);
        }

        return view;
    }

    private LayoutInflater inflater;
}
