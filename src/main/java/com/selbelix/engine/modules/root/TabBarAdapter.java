/*
 * Builds one NavigationController view per ViewController in the items list and uses that view as
 * the page object. The first time the startup page is instantiated, it records that page in the
 * controller's currentController weak reference. getItemPosition maps a page object back to its
 * index by identity, which TabBarController's findTab and setModel rely on.
 */
package com.selbelix.engine.modules.root;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.ViewController;
import com.selbelix.engine.controllers.NavigationController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Pager adapter that shows a navigation controller for each tab.
 */
final class TabBarAdapter extends PagerAdapter
{
	final TabBarController controller;
	
	/** the context */
	private Context context;
	
	/** the information pages */
	private ArrayList items;
	
	/**
	 * Creates a new TabBarAdapter
	 */
	public TabBarAdapter(TabBarController controller, Context context, ArrayList items)
	{
		super();
		this.controller = controller;
		this.context = context;
		this.items = items;
	}
	
	/** Returns the navigation controller of the page at the index, or null */
	public final NavigationController getControllerAt(int index) {
    	if(index < 0 || index >= getCount()) return null;
    	// Returns the ViewController's navigationController field rather than the page view held
    	// by the pager.
    	ViewController vc = (ViewController) items.get(index);
    	return vc.navigationController;
	}
	
	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// Pages are the views themselves, so a plain identity comparison matches them.
		return object == view;
	}
	
	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object)
	{
		NavigationController view = (NavigationController) object;
		view.destroy();
		container.removeView(view);
	}

	@Override
	public final int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public final int getItemPosition(final Object object)
	{
		// Objects not found report POSITION_NONE, which tells ViewPager to drop them on
		// notifyDataSetChanged.
		int index = POSITION_NONE;
		for(int i = 0; i < getCount(); ++i) {
			if(isViewFromObject(getControllerAt(i), object)) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public final Object instantiateItem(final ViewGroup container, final int position)
	{
		// Create the page content
		NavigationController content = new NavigationController(context);
		content.setRootController((ViewController) items.get(position), controller.getLayoutInflater());
		
		container.addView(content);
		
		// Only the startup page seeds currentController, and only while it is still empty, so
		// onPageSelected owns that reference afterwards.
		if(controller.currentController.get() == null && controller.startupTab == position) {
			controller.currentController = new WeakReference(content);
		}
		
		return content;
	}
}
