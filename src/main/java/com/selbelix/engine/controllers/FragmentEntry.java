/*
 * Wraps an AppFragment with hasParent and standardNavigation flags, both starting false.
 */
package com.selbelix.engine.controllers;

import com.selbelix.engine.AppFragment;

public final class FragmentEntry
{
	private AppFragment fragment;
	boolean hasParent;
	boolean standardNavigation;
	
	public FragmentEntry(AppFragment newFragment)
	{
		fragment = newFragment;
		hasParent = false;
		standardNavigation = false;
	}
}
