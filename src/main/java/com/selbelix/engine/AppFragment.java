package com.selbelix.engine;

import com.selbelix.engine.controllers.FragmentEntry;
import com.selbelix.engine.controllers.NavigationFragment;

import org.holoeverywhere.app.Fragment;

/**
 * Fragment that carries a title and a slot for its navigation controller.
 */
public class AppFragment extends Fragment
{
	//region Members
	
	protected String title;
	
	//endregion
	
	//region Controller Properties
	
	public NavigationFragment fragmentController = null;
	
	/**
	 * Each fragment gets its own lifecycle entry bound to itself.
	 */
	public FragmentEntry lifecycle = new FragmentEntry(this);
	
	//endregion
	
	//region Methods
	
	public void logAppear()
	{
		String.format("fragment %s appear", title);
	}
	
	/** Returns the title of this Fragment. */
	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}
	
	//endregion
	
}
