/*
 * Hosts a ViewController in a fragment by wrapping it in a new NavigationController each time the
 * fragment's view is built, and by destroying that navigation when the view goes.
 * setRootController must come first. logAppear may arrive before or after onCreateView, so an
 * appear that comes while no view exists is remembered and replayed once the navigation controller
 * is built.
 */
package com.selbelix.engine.controllers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.AppFragment;
import com.selbelix.engine.ViewController;

import org.holoeverywhere.LayoutInflater;

/**
 * Shows a ViewController module as a fragment. The controller is the root of a NavigationController
 * of its own, as on a page of TabBarController, so the module can push further screens.
 */
public final class ViewControllerFragment extends AppFragment
{
	private ViewController rootController;
	private NavigationController content;
	private boolean appearPending;
	
	public ViewControllerFragment()
	{
		super();
	}
	
	/**
	 * Must be set before the view is created. The controller's name becomes the title.
	 */
	public final void setRootController(ViewController root)
	{
		rootController = root;
		title = root.getName();
	}
	
	/**
	 * The controller appears with the fragment, as on a page of TabBarController; before the view
	 * is created, once it is.
	 */
	@Override
	public final void logAppear()
	{
		super.logAppear();
		// The appear is remembered only while there is no view, and the next onCreateView replays
		// it exactly once.
		appearPending = content == null;
		if (content != null)
		{
			content.appear();
		}
	}
	
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		content = new NavigationController(getSupportActivity());
		content.setRootController(rootController, inflater);
		if (appearPending)
		{
			appearPending = false;
			content.appear();
		}
		return content;
	}
	
	@Override
	public final void onDestroyView()
	{
		// Gives the controller back, so the next onCreateView can make it the root again.
		content.destroy();
		// Cleared so that a logAppear arriving between this and the next onCreateView is deferred
		// instead of going to the destroyed navigation controller.
		content = null;
		super.onDestroyView();
	}
}
