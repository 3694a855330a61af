/*
 * Serves the controller's tabInfos list to a FragmentPagerAdapter, reading the list on each call
 * so the page count and fragments follow the controller's current list.
 */
package com.selbelix.engine.modules.root;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Fragment pager adapter for the tabs of a FragmentTabBarController.
 */
final class FragmentTabBarAdapter extends FragmentPagerAdapter
{
	final FragmentTabBarController controller;
	
	/**
	 * Creates a new FragmentTabBarAdapter
	 */
	public FragmentTabBarAdapter(FragmentTabBarController controller, FragmentManager fm) {
		super(fm);
		this.controller = controller;
	}
	
	@Override
	public final int getCount() {
		return controller.tabInfos == null ? 0 : controller.tabInfos.size();
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public final Fragment getItem(final int index) {
    	// Out-of-range indexes and an uninitialized list give null rather than throwing.
    	if(controller.tabInfos == null || index < 0 || index >= controller.tabInfos.size()) return null;
    	
    	return (Fragment)controller.tabInfos.get(index);
    }
}
