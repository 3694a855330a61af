/*
 * Passes a submitted SearchView query to BasicItemListActivity.search and ignores text changes.
 */
package com.selbelix.engine.modules.activity;

import com.actionbarsherlock.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    final BasicItemListActivity activity;
    
    SearchQueryListener(BasicItemListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onQueryTextChange(String searchTerm) {
        // Returning true marks each text change as handled, so searching happens only on submit.
        return true;
    }
    
    @Override
    public final boolean onQueryTextSubmit(String searchTerm) {
        activity.search(searchTerm);
        return true;
    }
}
