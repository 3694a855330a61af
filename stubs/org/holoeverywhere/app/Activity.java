// Stand-in for HoloEverywhere's Activity (library not served): an ActionBarSherlock activity
// whose layout inflater is the holo one.
package org.holoeverywhere.app;

import android.content.Context;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.holoeverywhere.LayoutInflater;

public class Activity extends SherlockFragmentActivity {
	@Override
	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(this);
	}

	/** The context themed for widgets shown in the action bar. */
	public Context getSupportActionBarContext() {
		return getSupportActionBar().getThemedContext();
	}
}
