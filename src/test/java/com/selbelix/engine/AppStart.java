/*
 * Starts the app at RootModule and writes the action bar title, each tab and every shown text to
 * standard output. It then writes the push installation id, after waiting for the push
 * registration to store it. The wait is bounded at 100 rounds of 50 ms, about 5 s. An id still
 * missing after that prints as null rather than failing; only a missing title fails the test.
 */
package com.selbelix.engine;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.modules.RootModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the stub server and the launcher in Robolectric and prints what the
 * first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = TestApp.launch(RootModule.class);
		StringBuilder out = new StringBuilder("First screen: " + screen.getClass().getSimpleName() + "\n");
		ActionBar bar = ((SherlockFragmentActivity) screen).getSupportActionBar();
		out.append("Title: ").append(bar.getTitle()).append("\n");
		for (int i = 0; i < bar.getTabCount(); i++)
			out.append("Tab ").append(i + 1).append(": ").append(bar.getTabAt(i).getText()).append("\n");
		texts(screen.getWindow().getDecorView(), out);
		// the push registration at launch answers on a worker thread
		for (int i = 0; i < 100 && ConfigManager.getPreference("MnsInstallationId", String.class) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		out.append("Push installation id: ").append(ConfigManager.getPreference("MnsInstallationId", String.class)).append("\n");
		System.out.print(out);
		assertNotNull(bar.getTitle());
	}

	/**
	 * Walks the view tree depth first in child order and appends every TextView with non-empty
	 * text. isShown is false when the view or any of its ancestors is hidden, so a hidden subtree
	 * is skipped as a whole.
	 */
	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("Text: ").append(((TextView) view).getText()).append("\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
