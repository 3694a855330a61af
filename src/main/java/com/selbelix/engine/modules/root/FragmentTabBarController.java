package com.selbelix.engine.modules.root;

import android.graphics.Bitmap;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selbelix.engine.AppFragment;
import com.selbelix.engine.DimenResources;
import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ResColor;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.controllers.MoreTabsFragment;
import com.selbelix.engine.controllers.NavigationFragment;
import com.selbelix.engine.controllers.ViewControllerFragment;
import com.selbelix.engine.controllers.VisualizerMenuDialog;
import com.selbelix.engine.drawables.TintedColorDrawable;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.IconListItem;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.RootModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Root module that shows its modules as action bar tabs over a view pager. Each module's
 * ViewController is hosted by a ViewControllerFragment, wrapped in its own NavigationFragment.
 * With more than five entries, the first four become tabs and the rest are listed in a fifth
 * "More" tab.
 */
public class FragmentTabBarController extends RootModule implements ViewPager.OnPageChangeListener, TabListener {
	/**
	 * Package-visible because FragmentTabBarAdapter reads it directly. It holds one
	 * NavigationFragment per tab, in tab order, so a list index is both the action bar tab
	 * position and the pager page. It stays null when the config has no tabs, and the adapter then
	 * reports zero pages.
	 */
	ArrayList tabInfos;
	/** Temporary list to hold all the overflow tabs if they should not be shown as tabs */
	private ArrayList overflowTabs;
	/** Page-view based tab implementation **/
	private ViewPager viewPager;
	/** Adapter for the tabs **/
	private FragmentTabBarAdapter pagerAdapter;
	/** True if the home button should open the visualizer menu */
	private boolean moreMenuEnabled;
	/** Passes the back action to the current tab; returns true if it was handled */
	private boolean isBackHandledByCurrent()
	{
		// getItem returns null for an index outside tabInfos, so appfragment can be null here.
		AppFragment appfragment = (AppFragment)getModel();
		if(appfragment != null && appfragment instanceof NavigationFragment)
		{
			NavigationFragment nfragment = (NavigationFragment)appfragment;
			return nfragment.pop();
		}
		return false;
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    public final Object getModel() {
    	// Null when there are no tabs or no pager view.
    	if(viewPager == null) return null;
    	int currentIndex = viewPager.getCurrentItem();
		return pagerAdapter.getItem(currentIndex);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setModel(final Object model) {
    	AppFragment fragment = (AppFragment)model;
    	// tabInfos holds the wrapping NavigationFragments, so a fragment inside one is looked up
    	// by its controller.
    	if(fragment.fragmentController != null)
    		fragment = fragment.fragmentController;
    	
    	// Find the view index from the view list
    	int index = -1;
    	for(int i = 0; i < tabInfos.size(); ++i)
    	{
    		if(tabInfos.get(i).equals(fragment))
    		{
    			index = i;
    			break;
    		}
    	}
    	
    	if(index == -1) return;
    	
    	// Nothing happens when the page is already current, so the tab selection and logAppear are
    	// not repeated.
    	if(viewPager.getCurrentItem() != index) {
    		viewPager.setCurrentItem(index, true);
    		onPageSelected(index);
    	}
    }
	
	@Override
	public final void initialize()
	{
		// Get the value for pattern
		Boolean pattern = ValueConverter.toBoolean(getModuleData().conf.get("AndroidTitlebarPattern"));
		// A missing flag shows the pattern; only an explicit false hides it.
		boolean showPattern = pattern == null || pattern == true;
		
		// Get the titlebar background from config
		Drawable da = (Drawable) getModuleData().drawables.get("TitlebarBackground");
		if(da == null) {
			da = new TintedColorDrawable(getResources().getColor(ResColor.defaultTitlebarTint));
		}
		setActionBarBackground(da, showPattern);
		
		//
		// Prepare tabs
		//
		
		// Tabs
		ArrayList arr = ValueConverter.toList(getModuleData().conf.get("Tabs"));
		// With no tabs, initialize stops here. Tab mode, tabInfos, pagerAdapter and viewPager are
		// then left unset.
		if(arr == null || arr.size() == 0) return;
		
		// The home button opens the visualizer menu in visualizer mode
		moreMenuEnabled = ConfigManager.getInstance().isVisualizerMode();
		
		// Prepare the tab info list
		tabInfos = new ArrayList();
		
		// More than 5 items? Prepare a "More" tab
		if(arr.size() > 5) {
			// Prepare the arraylist for overflow tabs
			overflowTabs = new ArrayList();
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		// Configure action bar modes
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setHomeButtonEnabled(true);
		
		// Populate the tabs
		for(int i=0; i<arr.size(); i++)
		{
			// Get the tab config
			HashMap tabConf = ValueConverter.toMap(arr.get(i));
			if(tabConf == null) continue;
			
			// Get the module id from config
			Integer modid = ValueConverter.toInteger(tabConf.get("Module"));
			if(modid == null) continue;
			
			// Get the module from module manager
			Module tmodule = ModuleManager.getInstance().getModule(modid, this);
			if(tmodule == null || !(tmodule instanceof ViewController)) continue;
			
			// Host the module's view controller in a fragment
			ViewControllerFragment fragment = new ViewControllerFragment();
			fragment.setRootController((ViewController)tmodule);
			
			//
			// Setup tab (icon and title)
			//
			
			// Load the tab icon
			String iconStr = ValueConverter.toText(tabConf.get("Icon"));
			String iconFile = null;
			if(iconStr != null) iconFile = String.format(Locale.US, "%s@2x.png", iconStr);
			Bitmap icon = ConfigManager.getInstance().loadBitmap(iconFile, BitmapUtils.getDefaultSize());
			Drawable tabIconDrawable = null;
			if(icon != null) {
				tabIconDrawable = new BitmapDrawable(getResources(), icon);
			}

			// Tab title
			String title = ValueConverter.toText(tabConf.get("Title"));
			
			// Should the tab go to the "more"-tab?
			if(overflowTabs != null && i >= 4) {
				// Yes. Apply a translucent black tint to the icon and add it to the overflow tabs
				if(tabIconDrawable != null) tabIconDrawable.setColorFilter(0xCC000000, Mode.SRC_IN);
				// Overflow starts at config index 4, and skipped entries still count. With 7
				// entries, entries 0-3 become tabs and 4-6 are listed under "More".
				IconListItem itm = new IconListItem();
				itm.icon = tabIconDrawable;
				itm.label = title;
				itm.tag = fragment;
				overflowTabs.add(itm);
				
			} else {
				// No. show the tab normally. Apply translucent white tint to the icon and add it
				NavigationFragment nc = new NavigationFragment();
				// The index is 1-based and taken from the config position, so a skipped entry
				// leaves a gap in the numbering.
				nc.setTabIndex(Integer.valueOf(i+1).toString()); // First tab is 1.
				nc.setRootFragment(fragment);
				
		        // Two spaces separate the label from the icon when both are shown.
		        if(tabIconDrawable != null && title != null) title = "  " + title;
		        Tab tab = actionBar.newTab().setTabListener(this);
		        if(title != null) tab.setText(title);
		        if(tabIconDrawable != null) {
		        	tabIconDrawable.setColorFilter(0xCCFFFFFF, Mode.SRC_IN);
		        	tab.setIcon(tabIconDrawable);
		        }
				actionBar.addTab(tab);
				
				tabInfos.add(nc);
			}
		}
		
		// If there are overflow tabs, add the overflow tab
		if(overflowTabs != null && overflowTabs.size() > 0)
		{
			// Create the fragment
			MoreTabsFragment fragment = new MoreTabsFragment();
			fragment.setItems(overflowTabs);
			fragment.setTitle(getResources().getString(StringResourceIds.more));
			
			NavigationFragment nc = new NavigationFragment();
			// "More" is always given index 5, because at most four regular tabs precede it.
			nc.setTabIndex(Integer.valueOf(5).toString()); // Index 5 = 5th (last) tab
			nc.setRootFragment(fragment);

			String title = getResources().getString(StringResourceIds.more);
			Drawable mIcon = getResources().getDrawable(DrawableIds.more_tab_icon);
			mIcon.setColorFilter(0xCCFFFFFF, Mode.SRC_IN);
			
	        Tab tab = actionBar.newTab().setTabListener(this);
	        tab.setText(title);
		    tab.setIcon(mIcon);
			actionBar.addTab(tab);
			
			tabInfos.add(nc);
		}
		
		//
		// Set up the pager
		//
		
		pagerAdapter = new FragmentTabBarAdapter(this, getSupportFragmentManager());
		
		// get viewpager control and set the adapter
		viewPager = (ViewPager)findViewById(ViewIdResources.viewPager);
		if(viewPager != null) {
			viewPager.setAdapter(pagerAdapter);
			
			// Update offscreen page limit to cache all tabs (tab count max 5)
			viewPager.setOffscreenPageLimit(5);
			
			viewPager.setOnPageChangeListener(this);
			
			// Set the page margin border
	        viewPager.setPageMarginDrawable(DrawableIds.grey_border_inset_lr);
	        viewPager.setPageMargin(getResources().getDimensionPixelSize(DimenResources.page_margin_width));
	        
	        // Choose startup tab
			Integer tab = ValueConverter.toInteger(getModuleData().conf.get("StartupTab"));
			if(tab == null) tab = 0;
			// The startup tab is a page index, so it counts shown tabs, not config entries. An
			// out-of-range value leaves the pager on its first page.
			if(tab >= 0 && tab < pagerAdapter.getCount()) {
				viewPager.setCurrentItem(tab);
				onPageSelected(tab);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first pops the current tab's stack. The activity handles it only when there was
		// nothing to pop.
		if(!isBackHandledByCurrent())
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set the layout
		setContentView(LayoutResources.tabbarcontroller);
		
		// Perform root module initialization
		ModuleManager.getInstance().initRootModule(this);
	}
	
	/**
	 * Returning true with an empty menu keeps the menu shown but with no default items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// don't show any default menus
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Home always consumes the event. It opens the visualizer menu only when nothing was
			// popped and visualizer mode is on.
			case android.R.id.home:
				// pass back if handled.
				if(!isBackHandledByCurrent() && moreMenuEnabled)
				{
					VisualizerMenuDialog dialog = new VisualizerMenuDialog(AppDelegate.getInstance().getCurrentActivity());
					dialog.show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int page) {
		// Sync the selected tab
		getSupportActionBar().setSelectedNavigationItem(page);
		
		AppFragment fragment = (AppFragment)pagerAdapter.getItem(page);
		if(fragment != null) {
			fragment.logAppear();
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction transaction) {
		
	}

	/**
	 * Tab position equals page index because tabs and tabInfos are added in the same order. Adding
	 * the first tab can select it before viewPager is set, hence the null check.
	 */
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
		//update current tab item here
        if(viewPager != null)
        	viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
    	// no action
	}

}
