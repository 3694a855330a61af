/*
 * Created with the index to select next, so the selection waits for the collapse animation to end
 * before it updates the BasicToolbarView's shared selectedIndex and its buttons.
 */
package com.selbelix.engine.modules.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends the collapse of a toolbar's selected title view: the old button loses its selected
 * background, nothing is selected, and then the next index (or -1 for none) is selected.
 */
final class ToolbarAnimationListener implements Animation.AnimationListener {

	private final BasicToolbarView toolbar;
	private final int nextIndex;

	ToolbarAnimationListener(BasicToolbarView toolbar, int nextIndex) {
		this.toolbar = toolbar;
		this.nextIndex = nextIndex;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// Toolbar buttons carry the id 10000 plus their index, so index 0 is 10000. This lookup
		// has to come before selectedIndex is cleared, because it uses the old index. The null
		// check covers an id with no button.
		View button = toolbar.scrollView.findViewById(toolbar.selectedIndex + 10000);
		if (button != null) {
			button.setBackgroundDrawable(null);
		}
		toolbar.selectedIndex = -1;
		toolbar.selectButton(nextIndex);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
