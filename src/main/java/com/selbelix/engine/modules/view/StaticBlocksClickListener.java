/*
 * Passes each click, together with the clicked view, to the owning StaticBlocksView's
 * onBlockClicked.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

final class StaticBlocksClickListener implements View.OnClickListener {

	final StaticBlocksView blocksView;
	
	
	StaticBlocksClickListener(StaticBlocksView blocksView) {
		this.blocksView = blocksView;
	}
	
	@Override
	public final void onClick(View v) {
		blocksView.onBlockClicked(v);
	}

}
