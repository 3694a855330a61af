/*
 * Adapts a flat list of records into list rows of grid.columns cells each. A row is built once,
 * with one cell module per column or an empty placeholder view. Every getView, for new and
 * recycled rows alike, resets the row's id, padding and height and each cell's size and margins
 * from the grid's current measurements. It then has the grid bind each cell to record position ×
 * columns + column.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;

import org.holoeverywhere.widget.ArrayAdapter;

/**
 * Rows of a GridContainerView: each row holds one cell module (conf "CellModule") per column,
 * sized and spaced from the grid's measured values, and the grid binds each cell to its record.
 */
public final class GridRowAdapter extends ArrayAdapter {

	final GridContainerView grid;

	public GridRowAdapter(GridContainerView grid, Context context, ArrayList items) {
		super(context, 0, items);
		this.grid = grid;
	}

	/** One row per started group of columns: 7 records in 3 columns give 3 rows. */
	@Override
	public int getCount() {
		return (super.getCount() + grid.columns - 1) / grid.columns;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row keeps the cells it was built with, so the column count and cell module
		// are read only when a row is first built.
		LinearLayout row = (LinearLayout)view;
		if (row == null) {
			row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			Integer cellModule = ValueConverter.toInteger(grid.getModuleData().conf.get("CellModule"));
			for (int col = 0; col < grid.columns; col++) {
				Module cell = (cellModule != null) ? ModuleManager.getInstance().createModule(cellModule, grid, false, getContext()) : null;
				// a column without a cell view keeps its place with an empty view
				View cellView = (cell instanceof View) ? (View)cell : new View(getContext());
				// Cells get ids 5000 plus their column, so the cells of one row have distinct ids.
				cellView.setId(5000 + col);
				cellView.setOnClickListener(grid);
				// Zero size here; the real width, height and margins are set below on every call.
				row.addView(cellView, new LinearLayout.LayoutParams(0, 0));
			}
		}

		// the row id tells the grid which row a tapped cell is in
		row.setId(grid.idBase + position);
		// a gap left of every column and right of the last, plus the margins
		row.setPadding(grid.horizontalMargin, 0, grid.horizontalMargin + grid.spacing, 0);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, grid.rowHeight));
		for (int col = 0; col < row.getChildCount(); col++) {
			View cellView = row.getChildAt(col);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cellView.getLayoutParams();
			params.width = grid.cellWidth;
			params.height = grid.cellHeight;
			// Vertical spacing is split between the top and the bottom of each cell: a spacing of
			// 7 with halfVerticalSpacing 3 puts 4 below.
			params.setMargins(grid.spacing, grid.halfVerticalSpacing, 0, grid.verticalSpacing - grid.halfVerticalSpacing);
			cellView.setLayoutParams(params);
			if (cellView instanceof Module) {
				// Example: with 3 columns, row 2 binds records 6, 7 and 8.
				grid.configureCell((Module)cellView, position * grid.columns + col);
			} else {
				// A placeholder cell is hidden but keeps its place in the row.
				cellView.setVisibility(View.INVISIBLE);
			}
		}
		return row;
	}
}
