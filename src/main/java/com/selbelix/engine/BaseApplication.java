package com.selbelix.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import org.holoeverywhere.app.Application;

/**
 * Holds the app singleton and weak references to the root and current activities, so finished
 * activities are not kept alive by the app.
 */
public class BaseApplication extends Application {

	//region Members -- Singleton
	
	/** Singleton. */
	private static BaseApplication instance = null;
	
	//endregion
	
	//region Members -- Activities
	
	/** Reference to the root activity. */
	private WeakReference rootActivityRef;
	
	/** Reference to the current activity. */
	private WeakReference activityRef;
	
	//endregion
	
	//region Members
	
	private boolean exitRequested = false;
	
	//endregion
	
	//region Constructors
	
	public BaseApplication()
	{
		super();
		// The instance is set in the constructor; getInstance returns null until the app object
		// exists.
		instance = this;
		
		rootActivityRef = null;
		activityRef = null;
	}
	
	//endregion
	
	//region Methods -- Getters
	
	public static BaseApplication getInstance()
	{
		return instance;
	}
	
	/** Return a reference to the Root Activity. */
	public final synchronized BaseRootActivity getRootActivity()
	{
		return (rootActivityRef == null) ? null : (BaseRootActivity)rootActivityRef.get();
	}
	
	/** Return a reference to the current activity. */
	public final synchronized Activity getCurrentActivity()
	{
		return (activityRef == null) ? null : (Activity)activityRef.get();
	}
	
	//endregion
	
	//region Methods -- Status
	
	/** Check whether the specified activity is the root activity. */
	public final synchronized boolean isRootActivity(Activity activity)
	{
		return activity.equals(rootActivityRef.get());
	}
	
	/** Set the current activity. */
	public final synchronized void setCurrentActivity(Activity activity)
	{
		if (activityRef != null)
			activityRef.clear();
		
		activityRef = new WeakReference(activity);
	}
	
	/** Check whether the specified activity is the current activity. */
	public final synchronized boolean isCurrentActivity(Activity activity)
	{
		// The referent may have been collected, in which case this returns false.
		return activity.equals(activityRef.get());
	}
	
	//endregion
	
	//region Methods -- Plumbing
	
	/** Close the root activity and start the given intent from the current activity. */
	public final void restartWithIntent(Intent parent)
	{
		// The parent intent is started from the current activity, so one must be set before this
		// is called.
		Context context = getCurrentActivity();
		
		// Reset the app to it's root activity entry.
		BaseRootActivity rootActivity = getRootActivity();
		// Skipped when the root is gone or already finishing.
		if (rootActivity != null && rootActivity.isFinishing() == false)
		{
			// SINGLE_TOP with CLEAR_TOP removes the activities above the existing root and hands
			// it this intent in onNewIntent. There the exit extra makes it finish.
			Intent intent = new Intent(rootActivity, rootActivity.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("com.selbelix.engine.BaseRootActivity.exit", true);
			rootActivity.startActivity(intent);
		}
		
		// CLEAR_TOP lets the parent reuse an existing instance in the task instead of stacking a
		// new one.
		parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(parent);
	}
	
	/** Forget the activity wherever it is registered as the current or root activity. */
	public final synchronized void removeActivity(Activity activity)
	{
		if (activityRef != null && activity.equals(activityRef.get()))
			activityRef = null;
		if (rootActivityRef != null && activity.equals(rootActivityRef.get()))
			rootActivityRef = null;
	}
	
	/**
	 * Start the first root activity, which launches the app (see requestExit). Once the app
	 * runs, the screen that it shows is brought forward instead.
	 */
	public final void showMainScreen()
	{
		Activity running = getCurrentActivity();
		Intent intent = new Intent(this, (running == null || running.isFinishing()) ? BaseRootActivity.class : running.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/** Set the root activity. */
	public final synchronized void setRootActivity(BaseRootActivity activity)
	{
		if (rootActivityRef != null)
			rootActivityRef.clear();
		
		// Passing null only clears the reference, so getRootActivity then returns null.
		if (activity != null)
			rootActivityRef = new WeakReference(activity);
	}
	
	//endregion
	
	//region Methods -- Eliteness
	
	public void onForeground()
	{
		
	}
	
	public void onBackground()
	{
		
	}
	
	public void onExit()
	{
		
	}
	
	public void requestExit()
	{
		// Once set the flag stays set; this class never clears it.
		exitRequested = true;
	}
	
	public final boolean isExitRequested()
	{
		return exitRequested;
	}
	
	//endregion
	
}
