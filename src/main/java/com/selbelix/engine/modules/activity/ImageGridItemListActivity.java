/*
 * Shows items as rows of image buttons, with the number of buttons per row and their
 * width-to-height ratio taken from the "Columns" and "WidthHeightRatio" settings. Three flags, all
 * false by default, control whether the title, the price and the reference price are shown. Each
 * button's id is pageOffset plus its item index. onClick turns that id back into an index, scrolls
 * the list to the button's row, and opens the item. Row clicks from the list are ignored.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.selbelix.engine.helpers.ValueConverter;

import org.holoeverywhere.LayoutInflater;

public class ImageGridItemListActivity extends BasicItemListActivity implements View.OnClickListener {

    protected int columns;
    protected float widthHeightRatio;
    protected boolean showItemTitle = false;
    protected boolean showItemPrice = false;
    protected boolean showItemReferencePrice = false;

    @Override
    public void onClick(View button) {

        int buttonId = button.getId();

        // Button ids are offset from the item index
        int pageIndex = buttonId - pageOffset;

        int rowIndex = pageIndex;

        // Row = index / columns, so with 2 columns item 5 is on row 2. With one column or fewer
        // the row equals the index.
        if (columns > 1) { rowIndex = pageIndex / columns; }

        listView.setSelection(rowIndex);

        openItem(pageIndex);

    }

    @Override
    public void onItemClick(AdapterView adapterView, View itemView, int position, long id) {

        // Do nothing, as we're handling clicks in our onClick method.

    }

    @Override
    protected final void setupAdapter(Context context, LayoutInflater inflater) {

        this.adapter = new ImageGridItemListAdapter(this, context, this.items, inflater);

        this.listView.setAdapter(adapter);

    }

    @Override
    public final void initialize() {

        super.initialize();

        Integer _columns = ValueConverter.toInteger(getModuleData().conf.get("Columns"));

        // Defaults to 2 columns and a 1.0 ratio when a setting is missing or does not convert.
        // Both are read after the base class's initialize.
        this.columns = 2;

        if (_columns != null) { this.columns = _columns; }

        Number _widthHeightRatio = ValueConverter.toNumber(getModuleData().conf.get("WidthHeightRatio"));

        this.widthHeightRatio = 1.0f;

        if (_widthHeightRatio != null) { this.widthHeightRatio = _widthHeightRatio.floatValue(); }

        Boolean _showItemTitle = ValueConverter.toBoolean(getModuleData().conf.get("ShowItemTitle"));

        // Each flag turns on only when its setting converts to true; false, missing or
        // unconvertible values leave it false.
        if (_showItemTitle != null && _showItemTitle == true) {

            this.showItemTitle = true;

        }

        Boolean _showItemReferencePrice = ValueConverter.toBoolean(getModuleData().conf.get("ShowItemReferencePrice"));

        if (_showItemReferencePrice != null && _showItemReferencePrice == true) {

            this.showItemReferencePrice = true;

        }

        Boolean _showItemPrice = ValueConverter.toBoolean(getModuleData().conf.get("ShowItemPrice"));

        if (_showItemPrice != null && _showItemPrice == true) {

            this.showItemPrice = true;

        }

    }

}
