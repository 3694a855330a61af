package com.selbelix.engine;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.selbelix.engine.drawables.TintedColorDrawable;
import com.selbelix.engine.general.AppDelegate;

import org.holoeverywhere.app.Activity;

/**
 * Base for engine activities: blocks touch input while busy and reports foreground, background and
 * exit transitions to AppDelegate.
 */
public class BaseActivity extends Activity {

	//region Members
	
	protected int busyCount = 0;
	
	//endregion
	
	//region App Drawer methods
	
	/**
	 * Override to return the Model object of this activity.
	 * @return Model object
	 */
	public Object getModel()
	{
		return null;
	}
	
	/**
	 * Override to set the Model object of this activity.
	 * @param model The Model object of this activity.
	 */
	public void setModel(Object model)
	{
		
	}
	
	@SuppressWarnings("deprecation")
	public final void setActionBarBackground(Drawable shade, boolean patterned)
	{
		ActionBar actionBar = getSupportActionBar();
		Drawable drawable;
		if (patterned)
		{
			// The cast requires the pattern resource to be a bitmap, since tiling in both
			// directions is only available on BitmapDrawable.
			drawable = (BitmapDrawable) getResources().getDrawable(DrawableIds.actionbar_pattern);
			((BitmapDrawable)drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			TintedColorDrawable.applyTint(drawable, TintedColorDrawable.colorOf(shade));
		}
		else
		{
			drawable = getResources().getDrawable(DrawableIds.abs__ab_solid_light_holo);
			TintedColorDrawable.applyShade(drawable, TintedColorDrawable.colorOf(shade));
		}
		
		actionBar.setBackgroundDrawable(drawable);
	}
	
	/**
	 * Increment the busy count.
	 */
	public final synchronized void beginBusy()
	{
		// Busy calls nest: each beginBusy needs a matching endBusy before touches are delivered
		// again.
		busyCount++;
	}
	
	/**
	 * Decrement the busy count.
	 */
	public final synchronized void endBusy()
	{
		busyCount--;
		// Extra endBusy calls clamp at zero, so one later beginBusy always makes the activity busy
		// again.
		if (busyCount < 0)
			busyCount = 0;
	}
	
	/**
	 * Check if activity is busy.
	 * @return true if busy count is greater than zero.
	 */
	public final synchronized boolean isBusy()
	{
		return busyCount > 0;
	}
	
	//endregion
	
	//region Awesome methods
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While busy, every touch is consumed here and never reaches the views.
		if (isBusy())
			return true;
		
		return super.dispatchTouchEvent(ev);
	}
	
	//endregion
	
	//region Activity Life Cycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    busyCount = 0;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AppDelegate.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Foreground is reported only when this activity is still current, meaning the app returns
		// to the same screen it left.
		if (AppDelegate.getInstance().isCurrentActivity(this))
			AppDelegate.getInstance().onForeground();
	}
	
	@Override
	protected void onStop() {
		// Only the current activity reports background, and this runs before super.onStop. When
		// moving between activities the new one resumes and becomes current first, so the switch
		// is not reported.
		if (AppDelegate.getInstance().isCurrentActivity(this))
			AppDelegate.getInstance().onBackground();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Exit is reported only when the task's root activity is destroyed.
		if (isTaskRoot())
			AppDelegate.getInstance().onExit();
		super.onDestroy();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sends the launch intent through onNewIntent, so the first launch and later intents share
		// one handling path.
		onNewIntent(getIntent());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home/up item closes this activity instead of navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//endregion
}
