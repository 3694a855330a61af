/*
 * Adds two always-shown action bar items after the base item's own menu entries. On a tap, each
 * steps the HtmlView's web view back or forward in its history, but only when the web view reports
 * a page in that direction.
 */
package com.selbelix.engine.modules.view;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.controllers.ActionMenuItem;

/**
 * Back and forward buttons in the action bar that move the HtmlView's web view through its
 * history.
 */
final class HtmlMenuHandler extends ActionMenuItem implements MenuItem.OnMenuItemClickListener {

	/**
	 * Item ids that onMenuItemClick compares against. Both items sit in group 0 with order 0, so
	 * they keep the order in which they are added.
	 */
	private static final int BACK = 1;
	private static final int FORWARD = 2;

	final HtmlView htmlView;

	HtmlMenuHandler(HtmlView htmlView, String title) {
		super(title);
		this.htmlView = htmlView;
	}

	@Override
	public void populateMenu(Menu menu) {
		super.populateMenu(menu);
		MenuItem back = menu.add(0, BACK, 0, StringResourceIds.action_nav_back);
		back.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		back.setOnMenuItemClickListener(this);
		MenuItem forward = menu.add(0, FORWARD, 0, StringResourceIds.action_nav_forward);
		forward.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		forward.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == BACK && htmlView.webView.canGoBack()) {
			htmlView.webView.goBack();
		} else if (item.getItemId() == FORWARD && htmlView.webView.canGoForward()) {
			htmlView.webView.goForward();
		}
		// The click is always consumed, even when the history has no page in that direction and
		// nothing moves.
		return true;
	}
}
