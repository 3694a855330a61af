/*
 * Splash activity that fills the screen with the splash image scaled to the screen size and starts
 * a SplashTimerThread given this activity. finishSplash recycles that bitmap, unregisters the
 * activity from AppDelegate, opens the main screen and finishes with no transition animation.
 */
package com.selbelix.engine.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.BitmapUtils;

public class SplashScreenController extends Activity
{
	protected boolean autoAdvance = true;
	protected int displayMillis = 1000;
	Handler handler;
	
	public final void finishSplash()
	{
		ImageView iv = (ImageView) findViewById(ViewIdResources.imageviewBackground);
		if (iv != null)
		{
			Drawable bg = iv.getDrawable();
			if (bg != null)
			{
				if (bg instanceof BitmapDrawable)
				{
					BitmapDrawable bd = (BitmapDrawable) bg;
				    Bitmap bmp = bd.getBitmap();
				    if (bmp != null && !bmp.isRecycled())
				    {
				    	// Frees the bitmap's pixel memory right away; the isRecycled check makes a
				    	// repeated finishSplash skip it.
				    	bmp.recycle();
				    }
				}
			}
			System.gc();
		}
		AppDelegate.getInstance().removeActivity(this);
		AppDelegate.getInstance().showMainScreen();
		finish();
		// Zero animation ids suppress the exit transition, so the main screen appears without one.
		overridePendingTransition(0, 0);
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.splashscreencontroller);
		ImageView iv = (ImageView) findViewById(ViewIdResources.imageviewBackground);
		Point p = new Point();
		BitmapUtils.getScreenSize(p, this);
		Bitmap bm = BitmapUtils.loadScaledResourceBitmap(DrawableIds.splash, this, p.x, p.y);
		iv.setImageBitmap(bm);
		// Created before the timer thread starts, so it is non-null once that thread runs.
		handler = new Handler();
		SplashTimerThread ht = new SplashTimerThread(this);
		ht.start();
		
	}

	protected void onDestroy()
	{
		super.onDestroy();
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		if (vg != null)
		{
			vg.removeAllViewsInLayout();
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
	    if(event.getAction() == MotionEvent.ACTION_DOWN)
	    {
	        // A touch clears autoAdvance, which nothing else in this class reads; every touch is
	        // consumed by returning true.
	        autoAdvance = false;
	    }
	    return true;
	}
}
