/*
 * Root activity with a two-stage launch. Its first creation, made before any exit request, marks
 * itself current, sets the exit-requested flag and finishes at once with a quick fade. Later
 * creations register as the root activity. An intent with the exit extra unregisters and finishes
 * it.
 */
package com.selbelix.engine;

import android.content.Intent;
import android.os.Bundle;

import com.selbelix.engine.general.AppDelegate;

import org.holoeverywhere.widget.Toast;

public class BaseRootActivity extends BaseActivity
{
	//region Members
	
	private final long exitIntervalMillis = 5000;
	private long lastBackPressTime;
	
	//endregion
	
	//region Activity Life Cycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (AppDelegate.getInstance().isExitRequested() == false)
		{
			AppDelegate.getInstance().setCurrentActivity(this);
			AppDelegate.getInstance().requestExit();
			finish();
			overridePendingTransition(AnimationResources.fade_in_quick, AnimationResources.fade_out_quick);
		}
		else
		{
			AppDelegate.getInstance().setRootActivity(this);
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// BaseActivity.onPostCreate also passes the launch intent here, so the extra applies at
		// creation too.
		if (newIntent.getBooleanExtra("com.selbelix.engine.BaseRootActivity.exit", false))
		{
			if (AppDelegate.getInstance().isRootActivity(this))
				AppDelegate.getInstance().setRootActivity(null);
			finish();
			overridePendingTransition(AnimationResources.fade_in_quick, AnimationResources.fade_out_quick);
		}
	}
	
	@Override
	public void onBackPressed() {
		long clock = System.currentTimeMillis();
		// lastBackPressTime starts at 0, so the first press always shows the toast. A press 3000
		// ms later exits, while one 6000 ms later shows the toast again and restarts the window.
		if (clock - lastBackPressTime > exitIntervalMillis)
		{
			Toast.makeText(getBaseContext(), getResources().getString(StringResourceIds.back_again_exit), Toast.LENGTH_LONG).show();
			lastBackPressTime = clock;
		}
		else 
		{
			super.onBackPressed();
		}
	}
	
	//endregion
	
}
