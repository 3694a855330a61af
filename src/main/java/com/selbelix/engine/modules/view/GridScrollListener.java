/*
 * Asks the grid for its next page whenever a scroll report finds the last visible row within one
 * row of the end while grid.loading is set.
 */
package com.selbelix.engine.modules.view;

import android.widget.AbsListView;

/**
 * Asks the grid for its next page when the last visible row comes within one row of the end while
 * the grid expects more.
 */
final class GridScrollListener implements AbsListView.OnScrollListener {

	final GridContainerView grid;

	GridScrollListener(GridContainerView grid) {
		this.grid = grid;
	}

	/**
	 * Example: eight cells and a footer give totalItemCount 9. With firstVisibleItem 5 and
	 * visibleItemCount 3, the sum is 8, which is at least 9 - 1, so the next page is requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts headers and footers too
		if (grid.loading && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
			grid.loadNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
