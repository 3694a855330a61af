/*
 * Shows categories as rows of image buttons, with the number of buttons per row and their
 * width-to-height ratio taken from the "Columns" and "WidthHeightRatio" settings. Each button's id
 * is itemIdOffset plus its category index. onClick turns that id back into an index, scrolls the
 * list to the button's row, and opens the category. Row clicks from the list are ignored.
 */
package com.selbelix.engine.modules.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.selbelix.engine.helpers.ValueConverter;

import org.holoeverywhere.LayoutInflater;

public class ImageGridCategoryListActivity extends BasicCategoryListActivity implements View.OnClickListener {

    protected int columns;
    protected float widthHeightRatio;

    @Override
    public void onClick(View button) {

        int buttonId = button.getId();

        // Button ids are offset from the category index
        int categoryIndex = buttonId - itemIdOffset;

        int rowIndex = categoryIndex;

        // Row = index / columns, so with 3 columns category 7 is on row 2. With one column or
        // fewer the row equals the index.
        if (columns > 1) { rowIndex = categoryIndex / columns; }

        listView.setSelection(rowIndex);

        openCategory(categoryIndex);

    }

    @Override
    public void onItemClick(AdapterView adapterView, View itemView, int position, long id) {

        // Do nothing, as we're handling clicks in our onClick method.

    }

    @Override
    protected final void setupAdapter(Context context, LayoutInflater inflater) {

        this.adapter = new ImageGridCategoryListAdapter(this, context, this.items, inflater);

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

    }

}
