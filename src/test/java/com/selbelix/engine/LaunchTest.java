package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.controllers.SplashScreenController;
import com.selbelix.engine.modules.root.TabBarController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The app starts from its launcher and reaches the root tab bar of the bundled conf. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchReachesTabBar() throws Exception {
		TabBarController root = TestApp.launch(TabBarController.class);
		ActionBar bar = root.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Home", bar.getTabAt(0).getText());
		assertEquals("Info", bar.getTabAt(1).getText());
	}
}
