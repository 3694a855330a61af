/*
 * Menu entry title tied to a ViewControllerEntry; retitling refreshes that entry's action bar, and
 * populateMenu here adds nothing.
 */
package com.selbelix.engine.controllers;

import com.actionbarsherlock.view.Menu;

public class ActionMenuItem
{
	public String title;
	ViewControllerEntry entry;

	public ActionMenuItem(String text)
	{
		super();
		title = text;
	}
	
	public void populateMenu(Menu menu)
	{
		
	}
	
	public final void setTitle(String t)
	{
		title = t;
		if (entry != null)
		{
			entry.refreshNavigation();
		}
	}
}
