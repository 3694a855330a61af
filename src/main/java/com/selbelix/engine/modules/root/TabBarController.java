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
import com.selbelix.engine.DimenResources;
import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ResColor;
import com.selbelix.engine.ResStyle;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.controllers.MoreTabsViewController;
import com.selbelix.engine.controllers.NavigationController;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Root module that shows its modules as action bar tabs over a swipeable view pager.
 */
public class TabBarController extends RootModule implements ViewPager.OnPageChangeListener, TabListener
{
	/** Index of the tab shown on startup */
	int startupTab;
	/** Page-view based tab implementation **/
	private ViewPager viewPager;
	/** Adapter for the tabs **/
	private TabBarAdapter pagerAdapter;
	/** True if the home button should open the visualizer menu */
	private boolean moreMenuEnabled;
	/** Request to ignore viewpager callback for onTabSelected to proceed from onPageSelected */
	private boolean suppressTabCallback = false;
	/** Navigation controller of the page currently shown */
	WeakReference currentController;

	/** Returns tab item from given controller or null */
	private Tab findTab(NavigationController controller)
	{
		// Returns null when the controller is not a current page or has no matching tab.
		Tab retval = null;
		
		if(controller != null)
		{
			int index = pagerAdapter.getItemPosition(controller);
			if(index >= 0)
			{
				ActionBar actionBar = getSupportActionBar();
				if(index < actionBar.getTabCount())
				{
					retval = actionBar.getTabAt(index);
				}
			}
		}
		return retval;
	}
	
    /** Applies the tab icon tint; a selected icon gets the tint with its low 16 bits inverted */
    private void applyTabIconTint(Drawable da, boolean select)
    {
    	// With the default tint 0xCCFFFFFF, a selected icon gets 0xCCFF0000. XOR with 0xffff flips
    	// the green and blue bytes and keeps alpha and red.
    	int tabTint = getModuleData().getColor("TabIconTint", 0xCCFFFFFF);
    	if(da != null)
    	{
			if(select == false) {
				da.setColorFilter(tabTint, Mode.SRC_IN);
			} else {
				da.setColorFilter(tabTint ^ 0xffff, Mode.SRC_IN);
			}
    	}

    }

	/** Passes the back action to the current tab; returns true if it was handled */
	private boolean isBackHandledByCurrent()
	{
		// getModel returns null when there are no pages; pop(true) reports whether anything was
		// popped.
		NavigationController navigationController = (NavigationController)getModel();
		if(navigationController != null)
		{
			return navigationController.pop(true);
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
		return pagerAdapter.getControllerAt(currentIndex);
    }
    
    /** Shows the given text in parentheses after the title of the controller's tab, or removes it when null. */
    public final void setTabBadge(NavigationController controller, String text)
    {
    	Tab tab = findTab(controller);

		// Everything from the last '(' onward is treated as the old badge. A title holding its own
		// '(' loses that part too. For example, "  Cart(2)" with "3" becomes "  Cart(3)", and with
		// null it becomes "  Cart".
		if(tab != null && tab.getText() != null)
		{
			String title = tab.getText().toString();
			// Construct new title
			int index = title.lastIndexOf('(');
			if(index != -1) {
				title = title.substring(0, index);
			}

			if(text != null) {
				title = String.format("%s(%s)", title, text);
			}
			
			// Set tab title
			tab.setText(title);
		}
    }
    
    /** Re-tints the icon of the controller's tab. */
    public final void updateTabTint(NavigationController controller, boolean highlight)
    {
    	Tab tab = findTab(controller);
    	if(tab != null) {
    		applyTabIconTint(tab.getIcon(), highlight);

    	   	// Re-apply the text
    		tab.setText(tab.getText());    		
    	}
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public final void setModel(final Object model) {
    	// Pages are matched by identity against each page's NavigationController, so any other
    	// object gives -2 and is ignored.
    	int index = pagerAdapter.getItemPosition(model);
    	if(index < 0) return;
    	
    	if(viewPager.getCurrentItem() != index) {
    		viewPager.setCurrentItem(index, true);
    		
    	}
    }
	
	@Override
	public final void initialize()
	{
		// Starts empty. TabBarAdapter.instantiateItem fills it for the startup page, and
		// onPageSelected replaces it later.
		currentController = new WeakReference(null);
		// Get the value for pattern
		Boolean pattern = ValueConverter.toBoolean(getModuleData().conf.get("AndroidTitlebarPattern"));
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
		if(arr == null || arr.size() == 0) return;
		
		// The home button opens the visualizer menu in visualizer mode
		moreMenuEnabled = ConfigManager.getInstance().isVisualizerMode();
		
		// Prepare the tab info list
		ArrayList tabInfos = new ArrayList();
		ArrayList overflowTabs = null;

		// More than 5 items? Prepare a "More" tab.
		if(arr.size() > 5) {
			overflowTabs = new ArrayList();
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		// Configure action bar modes
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setHomeButtonEnabled(true);
		
		// Set tab background image
		int tabBgTint = getModuleData().getColor("TabBackground", 0xff000000);
        // The stacked tab bar background is shaded with TabBackground, which defaults to opaque
        // black.
        Drawable tda = getResources().getDrawable(DrawableIds.abs__ab_stacked_solid_light_holo);
        TintedColorDrawable.applyShade(tda, tabBgTint);
        actionBar.setStackedBackgroundDrawable(tda);
		
		// Pick tab labels
		boolean showIcons = true;
		boolean showText = true;
		// "Icon" hides the text and "Text" hides the icons. Any other value, or none, shows both.
		// Overflow list items are not affected.
		String flag = ValueConverter.toText(getModuleData().conf.get("AndroidTabLabels"));
		if(flag != null) {
			showText = flag.equals("Icon") == false;
			showIcons = flag.equals("Text") == false; 
		}
		
		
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
			
			// Cast module to viewcontroller
			ViewController vc = (ViewController)tmodule;
			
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
				IconListItem itm = new IconListItem();
				itm.icon = tabIconDrawable;
				itm.label = title;
				itm.tag = vc;
				overflowTabs.add(itm);
				
			} else {
				// No. show the tab normally.
				// Without text the title becomes the content description
				String contentTitle = null;
				// Without visible text, the title is kept as the tab's content description.
				if(showText == false) {
					contentTitle = title;
					title = null;
				}
				if(showIcons == false) {
					tabIconDrawable = null;
				}
		        
				// Separate the text from the icon
		        if(tabIconDrawable != null && title != null) title = "  " + title;
		        Tab tab = actionBar.newTab().setTabListener(this);
		        if(title != null) tab.setText(title);
		        if(contentTitle != null) tab.setContentDescription(contentTitle);
		        if(tabIconDrawable != null) {
		        	applyTabIconTint(tabIconDrawable, false);
		        	tab.setIcon(tabIconDrawable);
		        }
				actionBar.addTab(tab);
				// tabInfos holds ViewControllers; TabBarAdapter wraps each one in a
				// NavigationController when its page is created.
				tabInfos.add(vc);
			}
		}
		
		// If there are overflow tabs, add the overflow tab
		if(overflowTabs != null && overflowTabs.size() > 0)
		{
			// Create the "More" controller
			MoreTabsViewController moreController = new MoreTabsViewController();
			moreController.setItems(overflowTabs);
			moreController.setName(getResources().getString(StringResourceIds.more));
			
			String title = getResources().getString(StringResourceIds.more);
			String contentTitle = null;
			Drawable mIcon = getResources().getDrawable(DrawableIds.more_tab_icon);
			if(mIcon != null) {
				applyTabIconTint(mIcon, false);
			}
			
			if(showText == false) {
				contentTitle = title;
				title = null;
			}
			if(showIcons == false) {
				mIcon = null;
			}
			
	        Tab tab = actionBar.newTab().setTabListener(this);
	        if(title != null) tab.setText(title);
	        if(contentTitle != null) tab.setContentDescription(contentTitle);
	        if(mIcon != null) tab.setIcon(mIcon);
			actionBar.addTab(tab);
			tabInfos.add(moreController);
		}
		
		//
		// Set up the pager
		//
		
		pagerAdapter = new TabBarAdapter(this, this, tabInfos);
		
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
			startupTab = 0;
			// startupTab also tells TabBarAdapter which page seeds currentController. It stays 0
			// when the configured value is out of range.
			Integer tab = ValueConverter.toInteger(getModuleData().conf.get("StartupTab"));
			if(tab == null) tab = 0;
			if(tab >= 0 && tab < pagerAdapter.getCount()) { 
				startupTab = tab;
				viewPager.setCurrentItem(startupTab);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// While busy, back goes straight to the activity without popping the current tab.
		if(isBusy()) {
			super.onBackPressed();
		} else 
			// Try to intercept the request
			if(!isBackHandledByCurrent())
		{
			// Still not handled? Close the app
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Choose the theme based on colorscheme preference
		if(isFinishing() == false)
		{
			String colorScheme = null;
			String tabColorScheme = null;
			HashMap rootConf = ModuleManager.getInstance().getRootModuleConf(this);
			if(rootConf != null) {
				colorScheme = (String) rootConf.get("TitlebarColorScheme");
				tabColorScheme = (String) rootConf.get("ColorScheme");
			}
			
			
			// Only "Dark" counts as dark; a missing or other value is light. The four branches
			// cover every combination, so exactly one theme is set, and it is set before
			// setContentView as Android requires.
			boolean colorSchemeLight = colorScheme == null || colorScheme.equals("Dark") == false;
			boolean tabSchemeLight   = tabColorScheme == null || tabColorScheme.equals("Dark") == false;
			
			// Pick the theme for the title bar and tab color schemes
			if(colorSchemeLight && tabSchemeLight) {
				setTheme(ResStyle.Selbelix_Holo_Theme_Light_DarkActionBar);
			} else if(colorSchemeLight && tabSchemeLight == false) {
				setTheme(ResStyle.Selbelix_Holo_Theme_Light_DarkActionBar_LightTabs);
			} else if(colorSchemeLight == false && tabSchemeLight == false) {
				setTheme(ResStyle.Selbelix_Holo_Theme_Light);
			} else if(colorSchemeLight == false && tabSchemeLight) {
				setTheme(ResStyle.Selbelix_Holo_Theme_Light_DarkTabs);
			}
			
			// Set the layout
			setContentView(LayoutResources.tabbarcontroller);
			
			// Perform root module initialization
			ModuleManager.getInstance().initRootModule(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// only show menu for underlying modules
		NavigationController navigationController = (NavigationController)getModel();
		// Only the current page's controller contributes menu items.
		if(navigationController != null)
		{
			navigationController.populateMenu(menu);
		}
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		if(viewPager != null) {
			// Detaching the adapter before super.onDestroy lets the pager hand its pages back
			// through destroyItem, which destroys each NavigationController.
			viewPager.setAdapter(null);
			pagerAdapter=null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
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
		// setSelectedNavigationItem below calls onTabSelected, which would set the pager item
		// again. The flag blocks that re-entry until the sync is done.
		suppressTabCallback = true;
		NavigationController oldController = (NavigationController) currentController.get();
		// The old page disappears before the new one appears, and the soft keyboard is hidden in
		// between.
		if(oldController != null) oldController.disappear();
		NavigationController newController = pagerAdapter.getControllerAt(page);
		// The controller is held weakly, so get() may return null.
		currentController = new WeakReference(newController);
		ViewController.hideSoftKeyboard(viewPager);
		
		if(newController != null) newController.appear();
		
		if(getSupportActionBar().getSelectedNavigationIndex() != page) {
			// Ignore failures when selecting the tab
			try
			{
				getSupportActionBar().setSelectedNavigationItem(page);
			}
			catch(Exception exe) {
			}
		}
		suppressTabCallback = false;
	}
	
	@Override
	protected void onPause() {
        // Pause and resume mirror disappear and appear for the page currently shown.
        NavigationController controller = (NavigationController) currentController.get();
        if(controller != null) controller.disappear();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        NavigationController controller = (NavigationController) currentController.get();
        if(controller != null) controller.appear();
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction transaction) {
		NavigationController navigationController = (NavigationController) getModel();
		if(navigationController != null) {
			// Reselecting a tab pops its stack back to the root.
			navigationController.popToRoot(true);
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
		//update current tab item here
        if(viewPager != null && suppressTabCallback == false) {
        	// Skipped while onPageSelected syncs the bar. Tab position equals page index.
        	viewPager.setCurrentItem(tab.getPosition());
        }
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
    	// no action
	}

}
