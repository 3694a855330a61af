/*
 * Checks the root tab bars on confs read from test resources. launchWithConf starts the app
 * normally, swaps in the given conf as languageConf, restarts the main application and follows to
 * the new root activity. The tests then select tabs or press back, idle the main looper so the
 * change takes effect, and read tab texts, titles and the model the root reports for the selected
 * tab.
 */
package com.selbelix.engine.modules.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.TestApp;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.controllers.NavigationFragment;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The root tab bars: the More tab of TabBarController, and FragmentTabBarController. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/** Starts the app, then restarts its main screen on the conf from the given test resource. */
	private static <T extends android.app.Activity> T launchWithConf(String resource, Class<T> root) throws Exception {
		// The conf is replaced only after a normal launch. follow then returns the root activity
		// started from that first one.
		TabBarController first = TestApp.launch(TabBarController.class);
		ConfigManager.getInstance().languageConf = (HashMap) ValueConverter.toMap(
				PlistReader.parseStream(TabsTest.class.getResourceAsStream(resource)));
		((AppDelegate) AppDelegate.getInstance()).startMainApplication();
		return TestApp.follow(first, root);
	}

	@Test
	public void sevenTabsShowFourAndMoreWhoseEntryOpensItsModule() throws Exception {
		TabBarController root = launchWithConf("/tabs/seven_tabs.plist", TabBarController.class);
		ActionBar bar = root.getSupportActionBar();
		// Seven modules give four tabs plus a fifth named More.
		assertEquals(5, bar.getTabCount());
		assertEquals("Four", bar.getTabAt(3).getText());
		assertEquals("More", bar.getTabAt(4).getText());

		bar.getTabAt(4).select();
		shadowOf(Looper.getMainLooper()).idle();
		NavigationController more = (NavigationController) root.getModel();
		ListView list = (ListView) more.findViewById(ViewIdResources.listView);
		// More lists the three modules past the fourth. Position 1 opens the sixth, named Six,
		// inside More's own navigation controller, and its name becomes the bar title.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		ViewController top = more.getTopViewController();
		assertEquals("Six", top.getName());
		assertTrue(top.view.getParent() == more);
		assertEquals("Six", bar.getTitle());
	}

	@Test
	public void fragmentRootShowsItsTabsAndSwitches() throws Exception {
		FragmentTabBarController root = launchWithConf("/tabs/fragment_tabs.plist", FragmentTabBarController.class);
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = root.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Two", bar.getTabAt(1).getText());
		// For the fragment root, getModel returns the selected tab's NavigationFragment.
		NavigationFragment first = (NavigationFragment) root.getModel();
		assertEquals("One", bar.getTitle());
		// the first tab is a category list: it appears, and so loads its rows from the stub
		ListView list = TestApp.find(first.getView(), ListView.class);
		// Polled up to 200 times with 50 ms sleeps, because the rows arrive from the stub off the
		// main looper.
		for (int i = 0; i < 200 && list.getCount() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(3, list.getCount());

		bar.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		NavigationFragment second = (NavigationFragment) root.getModel();
		// The second tab has its own fragment, and its module shows the unimplemented text.
		assertTrue(second != first);
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertEquals("Two", bar.getTitle());
		assertTrue(shows(second.getView(), root.getString(com.selbelix.engine.R.string.unimplemented_module)));
	}

	@Test
	public void aFragmentTabThatThePagerDetachesKeepsItsStack() throws Exception {
		FragmentTabBarController root = launchWithConf("/tabs/fragment_seven_tabs.plist", FragmentTabBarController.class);
		root.getSupportActionBar().getTabAt(4).select();
		shadowOf(Looper.getMainLooper()).idle();
		NavigationFragment more = (NavigationFragment) root.getModel();
		TestApp.find(more.getView(), ListView.class).performItemClick(null, 1, 1);
		// as the pager does with a page beyond its offscreen limit, and on its return
		root.getSupportFragmentManager().beginTransaction().detach(more).commit();
		shadowOf(Looper.getMainLooper()).idle();
		root.getSupportFragmentManager().beginTransaction().attach(more).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Six", root.getSupportActionBar().getTitle());
		root.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("More", root.getSupportActionBar().getTitle());
	}

	@Test
	public void rootsWithoutTabsLeaveOnTheSecondBack() throws Exception {
		TabBarController tabs = launchWithConf("/tabs/no_tabs.plist", TabBarController.class);
		// With no tabs, the first back does not leave and the second finishes the activity.
		tabs.onBackPressed();
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());

		// With RootModule set to 1, the restart opens FragmentTabBarController, which must leave
		// on the second back as well.
		ConfigManager.getInstance().languageConf.put("RootModule", 1);
		((AppDelegate) AppDelegate.getInstance()).startMainApplication();
		FragmentTabBarController fragments = TestApp.follow(tabs, FragmentTabBarController.class);
		fragments.onBackPressed();
		fragments.onBackPressed();
		assertTrue(fragments.isFinishing());
	}

	/** True if a TextView in the tree shows the text. */
	private static boolean shows(View v, String text) {
		// A depth-first search over the view tree that stops at the first exact text match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				if (shows(g.getChildAt(i), text))
					return true;
		}
		return false;
	}
}
