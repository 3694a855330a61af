/*
 * Robolectric tests of the app's start: the launcher reaches the root tab bar with its tabs, title
 * and first screen. Without a conf id the login appears instead. Pressing back twice leaves the
 * app. All three start through TestApp, which resets singletons and follows started activities to
 * the wanted one.
 */
package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.controllers.SelbelixLoginController;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.modules.root.TabBarController;
import com.selbelix.engine.modules.view.StaticBlocksView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app starts from its launcher and reaches the root tab bar of the bundled conf. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchReachesTabBar() throws Exception {
		TabBarController root = TestApp.launch(TabBarController.class);
		ActionBar bar = root.getSupportActionBar();
		// The last tab is the More tab, so there are at least two tabs.
		assertTrue(bar.getTabCount() >= 2);
		assertEquals("Home", bar.getTabAt(0).getText().toString().trim());
		// six tabs in the bundled conf: the last ones (Content, Info) are under More
		assertEquals(root.getString(StringResourceIds.more), bar.getTabAt(bar.getTabCount() - 1).getText().toString().trim());
		assertEquals("Home", bar.getTitle());
		assertNotNull(bar.getTabAt(0).getIcon());
		// the first screen shows the banner, a text and buttons
		View home = ((NavigationController) root.getModel()).getTopViewController().view;
		assertTrue(TestApp.find(home, StaticBlocksView.class).isShown());
	}

	@Test
	public void withoutConfIdTheLoginShows() throws Exception {
		// Reset runs first and start does not reset again, so the removed AppConfId stays removed
		// while the app starts.
		TestApp.reset();
		ConfigManager.getInstance().appPlist.remove("AppConfId");
		SelbelixLoginController login = TestApp.start(SelbelixLoginController.class);
		assertTrue(login.findViewById(ViewIdResources.buttonLogin).isShown());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		TabBarController root = TestApp.launch(TabBarController.class);
		root.onBackPressed();
		// The first back press only shows the exit hint and keeps the activity open.
		assertEquals(root.getString(StringResourceIds.back_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(root.isFinishing());
		root.onBackPressed();
		// A second press right after the first finishes the root.
		assertTrue(root.isFinishing());
	}
}
