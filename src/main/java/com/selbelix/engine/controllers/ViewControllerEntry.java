/*
 * Per-ViewController action bar settings that NavigationController reads while that controller is
 * on top. refreshNavigation redraws the bar through updateActionBarIfTop, and setMenu links the
 * menu back so retitling it also refreshes.
 */
package com.selbelix.engine.controllers;

import android.view.View;

import com.selbelix.engine.ViewController;

public final class ViewControllerEntry
{
	private ViewController viewController;
	public boolean standardNavigation;
	public boolean hideBackButton;
	public boolean fullScreen;
	boolean hasParent;
	public ActionMenuItem menu;
	public View customView;
	
	public ViewControllerEntry(ViewController newViewController)
	{
		viewController = newViewController;
		hasParent = false;
		standardNavigation = false;
		hideBackButton = false;
		menu = null;
		customView = null;
	}
	
	public final void refreshNavigation()
	{
		if (viewController != null)
		{
			NavigationController nc = viewController.navigationController;
			if (nc != null)
			{
				NavigationController.updateActionBarIfTop(nc, viewController);
			}
		}
	}
	
	public final void setMenu(ActionMenuItem newMenu)
	{
		menu = newMenu;
		if (menu != null)
		{
			menu.entry = this;
		}
		// The refresh runs even for a null menu, so clearing the menu updates a visible bar.
		refreshNavigation();
	}
}
