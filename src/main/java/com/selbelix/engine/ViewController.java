package com.selbelix.engine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.controllers.ViewControllerEntry;
import com.selbelix.engine.general.AppDelegate;

import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

/**
 * Plain object, not a Fragment, that owns a view created lazily and cached.
 */
public class ViewController
{
	//region Members
	
	protected String name;
	
	//endregion
	
	//region Controller Properties
	
	public View view = null;
	
	public NavigationController navigationController = null;
	
	public ViewControllerEntry lifecycle = new ViewControllerEntry(this);
	
	//endregion
	
	//region Static methods
	
	public static void hideSoftKeyboard(View view)
	{
	    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	//endregion
	
	//region Methods
	
	public final View getOrCreateView(LayoutInflater inflater, ViewGroup container)
	{
		// The view is created once and reused; clearView makes the next call create it again.
		if (hasView())
			return view;
		
		view = createView(inflater, container);
		// savedInstanceState is always null on this path.
		onViewCreated(view, null);
		return view;
	}
	
	public final void setName(String title) {
		this.name = title;
	}
	
	public void logAppear()
	{
		String.format(Locale.US, "viewController %s appear", name);
	}
	
	/** Hook that sets the title and display options before the controller is shown. */
	public void configureDisplay()
	{
	}
	
	public void logDisappear()
	{
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Obtain this view controller's view, creating it with the current activity's inflater if needed.
	 * @return This view controller's view, or null if there is no current activity.
	 */
	public final View getCurrentView()
	{
		Activity activity = (Activity)AppDelegate.getInstance().getCurrentActivity();
		// A null container means the inflated layout is not attached to any parent.
		return (activity == null) ? null : getOrCreateView( activity.getLayoutInflater(), null);
	}
	
	public final Activity getActivity()
	{
		// Null until a navigation controller is assigned.
		return (navigationController == null) ? null : navigationController.getContainingBaseActivity();
	}
	
	public void onAppear()
	{
		
	}
	
	public final boolean hasView()
	{
		return (view != null);
	}
	
	public final void hideKeyboard()
	{
		if (view != null)
			hideSoftKeyboard(view);
	}
	
	/** Override to return a fully configured view object. */
	public View createView(LayoutInflater inflater, ViewGroup container)
	{
		// Returning null leaves hasView false, so getOrCreateView calls createView again every
		// time.
		return null;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		this.view = view;
	}
	
	public void clearView()
	{
		this.view = null;
	}
	
	//endregion
	
}
