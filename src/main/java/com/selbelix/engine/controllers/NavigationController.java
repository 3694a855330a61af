/*
 * Android view that keeps a stack of ViewControllers and shows the top one: push and the pop
 * methods change the stack, run a ScreenTransition between old and new top, and set or clear each
 * entry's navigationController back-link. Only when this controller is the containing
 * BaseActivity's model do these calls log appearance and redraw the action bar from the top
 * entry's lifecycle settings. setRootController creates the stack and must run before any other
 * call; destroy unwinds it and clears the root's view.
 */
package com.selbelix.engine.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.selbelix.engine.AnimationResources;
import com.selbelix.engine.BaseActivity;
import com.selbelix.engine.ViewController;

import java.util.Stack;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.FrameLayout;

public class NavigationController extends FrameLayout
{
	Stack stack;
	private LayoutInflater inflater;
	private ViewController rootController;
	private ActionMode activeActionMode;
	/**
	 * When false, dismiss does nothing; push, pop and popTo are unaffected.
	 */
	private boolean dismissable = true;

	/**
	 * Rebuilds the action bar from the top entry: options menu invalidated, up arrow only for an
	 * entry with a parent whose back button is not hidden, the custom view in place of the title
	 * when one is set, and tabs unless the entry asks for standard navigation. Does nothing on an
	 * empty stack.
	 */
	private void updateActionBar(BaseActivity activity)
	{
		if (!stack.empty())
		{
			ViewController vcEntry = (ViewController) stack.peek();
			ActionBar ab = activity.getSupportActionBar();
			activity.supportInvalidateOptionsMenu();
			if (vcEntry.lifecycle.hasParent && (!vcEntry.lifecycle.hideBackButton))
			{
				ab.setDisplayHomeAsUpEnabled(true);
			}
			else
			{
				ab.setDisplayHomeAsUpEnabled(false);
			}
			View cv = vcEntry.lifecycle.customView;
			if (cv == null)
			{
				ab.setDisplayShowTitleEnabled(true);
				ab.setDisplayShowCustomEnabled(false);
			}
			else
			{
				ab.setDisplayShowTitleEnabled(false);
				ab.setDisplayShowCustomEnabled(true);
				if (ab.getCustomView() != cv)
				{
					ab.setCustomView(cv);
				}
			}
			ab.setTitle(vcEntry.getName());
			// A full-screen entry hides the action bar while it is on top.
			if (vcEntry.lifecycle.fullScreen)
			{
				ab.hide();
			}
			else
			{
				ab.show();
			}
			if (!vcEntry.lifecycle.standardNavigation)
			{
				// The mode is compared before being set, so an unchanged mode is not reapplied on
				// each refresh.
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

	// refreshes the action bar when vc is the visible top of the controller's stack
	static void updateActionBarIfTop(NavigationController controller, ViewController vc)
	{
		// Requiring controller.equals(act.getModel()) limits the update to the controller the
		// activity is showing; a call for another controller, or for an entry not on top, changes
		// nothing.
		BaseActivity act = controller.getContainingBaseActivity();
		if (act != null && controller.equals(act.getModel()) && !controller.stack.empty()
				&& vc.equals(controller.stack.peek()))
		{
			controller.updateActionBar(act);
		}
	}

	public static void releaseViewController(ViewController vc)
	{
		vc.clearView();
	}

	// view
	public NavigationController(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public NavigationController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NavigationController(Context context)
	{
		super(context);
	}

	/**
	 * Null when the view's context is not a BaseActivity, which skips every action bar and logging
	 * step.
	 */
	public BaseActivity getContainingBaseActivity()
	{
		Context c = getContext();
		return c == null ? null
				: (c instanceof BaseActivity) ? (BaseActivity) c : null;
	}

	// setup
	public final View createView(ViewController vc)
	{
		return vc.getOrCreateView(inflater, this);
	}

	public final void setRootController(ViewController root,
			LayoutInflater inflater)
	{
		rootController = root;
		stack = new Stack();
		this.inflater = inflater;
		activeActionMode = null;
		if (rootController != null)
		{
			push(rootController, false);
		}
	}

	// navigation control
	public final void push(ViewController next, boolean animated)
	{
		if (next != null)
		{
			// A controller that already has a navigationController, here or elsewhere, is ignored,
			// so pushing the same entry twice does nothing.
			if (next.navigationController == null)
			{
				next.navigationController = this;
				ScreenTransition transition = new ScreenTransition(this);
				if (animated)
				{
					transition.setAnimations(AnimationResources.activity_open_enter, 0);
				}
				// Every entry above the root gets hasParent, which later enables the up arrow.
				if (!stack.empty())
				{
					transition.visibleView = (ViewController) stack.peek();
					next.lifecycle.hasParent = true;
				}
				transition.incomingView = next;
				transition.runTransition();
				stack.push(next);
				BaseActivity act = getContainingBaseActivity();
				if (act != null && this.equals(act.getModel()))
				{
					next.logAppear();
					updateActionBar(act);
				}
			}
		}
	}

	public final boolean pop(boolean animated)
	{
		// The root is never popped here; with one entry, or none, it returns false.
		if (stack.size() <= 1)
		{
			return false;
		}
		ViewController result = (ViewController) stack.pop();
		ScreenTransition transition = new ScreenTransition(this);
		if (animated)
		{
			transition.setAnimations(0, AnimationResources.activity_close_exit);
		}
		transition.outgoingView = result;
		transition.rootView = (ViewController) stack.peek();
		transition.runTransition();
		result.navigationController = null;
		BaseActivity act = getContainingBaseActivity();
		if (act != null && this.equals(act.getModel()))
		{
			ViewController nextEntry = (ViewController) stack.peek();
			nextEntry.logAppear();
			updateActionBar(act);
		}
		return true;
	}

	/**
	 * Pops back until root is on top: the current top leaves in one transition straight to root,
	 * and each entry between them is popped without animation and has its view cleared. Nothing
	 * happens on an empty stack, when root is already on top, or when root is absent. Example:
	 * stack [A, B, C, D], popTo(B) animates D out to B, then pops C.
	 */
	public final void popTo(ViewController root, boolean animated)
	{
		if (!stack.empty())
		{
			if (root != stack.peek())
			{
				if (stack.contains(root))
				{
					ViewController result = (ViewController) stack.pop();
					ScreenTransition transition = new ScreenTransition(this);
					if (animated)
					{
						transition.setAnimations(0, AnimationResources.activity_close_exit);
					}
					transition.outgoingView = result;
					transition.rootView = root;
					transition.runTransition();
					result.navigationController = null;
					for (;;)
					{
						ViewController top = (ViewController) stack.peek();
						if (top == root)
						{
							break;
						}
						else
						{
							top = (ViewController) stack.pop();
							top.clearView();
							top.navigationController = null;
						}
					}
					BaseActivity act = getContainingBaseActivity();
					if (act != null && this.equals(act.getModel()))
					{
						root.logAppear();
						updateActionBar(act);
					}
				}
			}
		}
	}

	public final void popToRoot(boolean animated)
	{
		popTo(rootController, animated);
	}

	/**
	 * Takes vc and every entry above it off the stack (only the entries above it when vc is the
	 * root), or everything above the root on reset. Does nothing while the controller is not
	 * dismissable.
	 */
	public final void dismiss(ViewController vc, boolean reset)
	{
		if (!dismissable)
		{
			return;
		}
		if (reset)
		{
			popToRoot(true);
		}
		else
		{
			// With stack [A, B, C], dismiss(B) finds index 1 and pops back to A, removing C and B;
			// an absent vc gives -1 and nothing happens.
			int index = stack.indexOf(vc);
			if (index > 0)
			{
				popTo((ViewController) stack.get(index - 1), true);
			}
			else if (index == 0)
			{
				popToRoot(true);
			}
		}
	}

	public final void setDismissable(boolean dismissable)
	{
		this.dismissable = dismissable;
	}

	/**
	 * Takes vc off the stack with the entries above it, which it opened (a register screen above a
	 * login screen); the root stays. Its caller goes on navigating from vc, so vc keeps this
	 * controller until the main looper has finished the current message; then it has none, as a
	 * popped controller.
	 */
	public final void removeController(final ViewController vc, boolean animated)
	{
		// Index 0 (the root) or -1 (absent) returns. With stack [A, B, C], removeController(B)
		// pops back to A, then B briefly gets this controller back.
		int index = stack.indexOf(vc);
		if (index <= 0)
		{
			return;
		}
		popTo((ViewController) stack.get(index - 1), animated);
		vc.navigationController = this;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				vc.navigationController = null;
			}
		});
	}

	public ViewController getTopViewController()
	{
		if (stack.empty())
		{
			return null;
		}
		else
		{
			return (ViewController) stack.peek();
		}
	}

	public ViewController getRootViewController()
	{
		return rootController;
	}

	// lifecycle
	public final void appear()
	{
		BaseActivity act = getContainingBaseActivity();
		if (act != null)
		{
			updateActionBar(act);
		}
		if (!stack.empty())
		{
			ViewController vc = (ViewController) stack.peek();
			vc.logAppear();
		}
	}

	/**
	 * Logs the top entry's disappearance and finishes any action mode this controller was
	 * tracking.
	 */
	public final void disappear()
	{
		if (!stack.empty())
		{
			ViewController vc = (ViewController) stack.peek();
			vc.logDisappear();
		}
		if (activeActionMode != null)
		{
			activeActionMode.finish();
			activeActionMode = null;
		}
	}

	/**
	 * Finishes any action mode, pops everything above the root without animation, then pops the
	 * root itself and clears its view, leaving the stack empty; the popped bottom entry becomes
	 * rootController.
	 */
	public final void destroy()
	{
		if (activeActionMode != null)
		{
			activeActionMode.finish();
			activeActionMode = null;
		}
		popToRoot(false); // unwind until there is only one
		if (!stack.empty())
		{
			rootController = (ViewController) stack.pop();
			rootController.clearView();
			rootController.navigationController = null;
		}
	}

	/**
	 * Lets the top entry's ActionMenuItem add its items; an entry without a menu leaves the menu
	 * untouched.
	 */
	public final void populateMenu(Menu menu)
	{
		if (!stack.empty())
		{
			ViewController vc = (ViewController) stack.peek();
			ActionMenuItem item = vc.lifecycle.menu;
			if (item != null)
			{
				item.populateMenu(menu);
			}
		}
	}

	public ActionMode getActiveActionMode()
	{
		return activeActionMode;
	}

	public void setActiveActionMode(ActionMode activeActionMode)
	{
		this.activeActionMode = activeActionMode;
	}

	public final void clearActiveActionMode()
	{
		activeActionMode = null;
	}
}
