/*
 * Adds a "Done" action bar item to the web checkout screen. Clicking it sends the activity a map
 * whose CompletionTrigger is UserClickedDone, through sendDictionaryUpdate.
 */
package com.selbelix.engine.modules.activity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbelix.engine.controllers.ActionMenuItem;

import java.util.HashMap;

final class WebCheckoutDoneMenu extends ActionMenuItem implements MenuItem.OnMenuItemClickListener {

	final WebCheckoutActivity activity;
	
    public WebCheckoutDoneMenu(WebCheckoutActivity _activity) {
		super("Done");
		activity = _activity;
	}

	@Override
    public void populateMenu(Menu menu) {
		super.populateMenu(menu);
		
        MenuItem mu = menu.add(0, 0, 0, "Done");
        // The item always appears in the action bar itself, showing its text.
        mu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mu.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		HashMap<String, String> completionData = new HashMap<String, String>();
    	
		completionData.put("CompletionTrigger", "UserClickedDone");

    	activity.sendDictionaryUpdate(completionData);
		
		// Returning false does not consume the click, so the menu's normal click handling still
		// runs.
		return false;
	}
}
