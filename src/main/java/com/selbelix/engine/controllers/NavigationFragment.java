/*
 * Fragment that keeps its own stack of AppFragments in a child fragment manager: push detaches the
 * current top and adds the new one to the fragment container, pop removes the top and reattaches
 * the one below, and each entry's fragmentController points back here while it is stacked. When
 * this fragment is the activity's model, these calls log appearance and set the action bar title,
 * up arrow and navigation mode from the top entry. The root given to setRootFragment is pushed
 * when the view is created on an empty stack.
 */
package com.selbelix.engine.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.selbelix.engine.AnimationResources;
import com.selbelix.engine.AppFragment;
import com.selbelix.engine.BaseActivity;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;

import java.util.Stack;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public final class NavigationFragment extends AppFragment 
{
	private AppFragment rootFragment;
	private Stack fragmentStack;
	/** Position of the tab that shows this stack, as text; the first tab is "1". */
	private String tabIndex;
	
	public NavigationFragment()
	{
		super();
		rootFragment = null;
		fragmentStack = new Stack();
	}
	
	private BaseActivity getBaseActivity()
	{
		Activity a = getSupportActivity();
		return a == null ? null : 
			(a instanceof BaseActivity) ? (BaseActivity) a : null;
	}	

	/**
	 * Unlike NavigationController's version, this shows the up arrow for any entry with a parent
	 * and handles no custom view, full-screen or menu settings.
	 */
	private void updateActionBar()
	{
		if (!fragmentStack.empty())
		{
			AppFragment fEntry = (AppFragment) fragmentStack.peek();
			ActionBar ab = getSupportActionBar();
			ab.setTitle(fEntry.getTitle());
			ab.setDisplayHomeAsUpEnabled(fEntry.lifecycle.hasParent);
			if (!fEntry.lifecycle.standardNavigation)
			{
				if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
				{
					ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				}
			}
			else
			{
				if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD)
				{
					ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				}
			}
		}
	}
	
	/**
	 * Logs this fragment, then its visible top entry, and refreshes the action bar, so the bar
	 * matches the top entry whenever this fragment appears.
	 */
	@Override
	public final void logAppear()
	{
		super.logAppear();
		if (!fragmentStack.empty())
		{
			AppFragment fContent = (AppFragment) fragmentStack.peek();
			fContent.logAppear();
		}
		updateActionBar();
	}

	public final void setRootFragment(AppFragment root)
	{
		rootFragment = root;
	}

	public final void setTabIndex(String index)
	{
		tabIndex = index;
	}

	public final void push(AppFragment next, boolean animated)
	{
		if (next != null)
		{
			// An entry already owned by a controller is skipped, so a second push of it does
			// nothing.
			if (next.fragmentController == null)
			{
				next.fragmentController = this;
				FragmentTransaction tr = getChildFragmentManager().beginTransaction();
				if (animated)
				{
					tr.setCustomAnimations(AnimationResources.activity_open_enter, 0);
				}
				if (!fragmentStack.empty())
				{
					// The old top is detached, not removed, so it stays in the child manager and
					// pop can reattach it.
					tr.detach((Fragment) fragmentStack.peek());
					next.lifecycle.hasParent = true;
				}
				tr.add(ViewIdResources.fragmentContainer, next);
				tr.commit();
				fragmentStack.push(next);
				BaseActivity act = getBaseActivity();
				if (act != null && this.equals(act.getModel()))
				{
					next.logAppear();
					updateActionBar();
				}
			}
		}
	}
	
	public final boolean pop()
	{
		// The root is kept: with one entry or none this returns false.
		if (fragmentStack.size() <= 1)
		{
			return false;
		}
		AppFragment result = (AppFragment) fragmentStack.pop();
		FragmentTransaction tr = getChildFragmentManager().beginTransaction();
		// Pop always animates the exit, with no enter animation for the entry below.
		tr.setCustomAnimations(0, AnimationResources.activity_close_exit);
		tr.remove(result);
		tr.attach((Fragment) fragmentStack.peek());
		tr.commit();
		result.fragmentController = null;
		BaseActivity act = getBaseActivity();
		if (act != null && this.equals(act.getModel()))
		{
			AppFragment nextEntry = (AppFragment) fragmentStack.peek();
			nextEntry.logAppear();
			updateActionBar();
		}
		return true;
	}
	
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = inflater.inflate(LayoutResources.navigationcontroller, container, false);
		// Pushing only on an empty stack keeps a recreated view from adding the root twice; after
		// removal onDestroyView has emptied the stack, so the root is pushed again.
		if (rootFragment != null && fragmentStack.empty())
		{
			push(rootFragment, false);
		}
		return v;
    }

	@Override
	public final void onDestroyView()
	{
		AppFragment root = rootFragment;
		// A detached fragment (as the pager's) keeps its entries in the child fragment manager,
		// which shows the top one again with the new view. A removed one loses them, so the stack
		// is emptied and its bottom entry kept as rootFragment.
		while (isRemoving() && !fragmentStack.empty())
		{
			// With stack [R, A], removal pops A, then R, leaving R as rootFragment for the next
			// onCreateView.
			rootFragment = (AppFragment) fragmentStack.pop();
			rootFragment.fragmentController = null;
		}
		super.onDestroyView();
	}
}
