// Stand-in for HoloEverywhere's Activity (library not served): an ActionBarSherlock activity
// whose layout inflater is the holo one.
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.holoeverywhere.LayoutInflater;

public class Activity extends SherlockFragmentActivity {
	@Override
	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(this);
	}
}
