/*
 * A ViewPager that pages through keys paired one-to-one with views or image URLs. Each setImages*
 * call stores the two lists, then either notifies the existing adapter or installs a new
 * ImagePagerAdapter, and returns to the first page. A click is looked up in viewItems, reported to
 * the listener with its key, and outlined by a border that is measured in onLayout and drawn in
 * dispatchDraw. Auto-advance posts an AutoAdvanceRunnable, and each scroll change reposts it, so
 * the delay counts from the last movement. release stops that timer and detaches the adapter.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalImagePicker extends ViewPager implements View.OnClickListener, Releasable
{
	/**
	 * Holds Views or URL values, depending on which setter filled it, in the same order and size
	 * as itemKeys.
	 */
	protected ArrayList imageViews = null;
	protected ArrayList itemKeys;
	public PickerCallback listener = null;
	
	/**
	 * Maps a clicked view to its key for onClick; emptied by every setImages* call.
	 */
	protected HashMap viewItems = new HashMap();
	protected float singleImageWidthFraction = 1.0f;
	
	public boolean highlightEnabled = true;
	public int highlightColor = Color.BLACK;
	public int highlightWidth = 1;
	protected Paint highlightPaint = new Paint();
	/**
	 * Set from selectedView's bounds in onLayout and drawn in dispatchDraw.
	 */
	protected Rect highlightRect;
	protected View selectedView;
	protected int imageSpacing;
	public TransitionType animationType;
	
	public int maxImageWidth;
	public int maxImageHeight;
	public String imageLoadingStyle;
	public String imageScaling;
	
	protected Handler autoScrollHandler;
	protected Runnable autoScrollTask;
	/**
	 * In seconds; scheduling multiplies by 1000 and rounds, so 2.5 becomes 2500 ms.
	 */
	protected float autoScrollDelay;
	
	/**
	 * While false, the next onLayout scrolls back to 0,0; every setImages* call clears it.
	 */
	protected boolean scrolledToStart;
	
	public HorizontalImagePicker(Context context)
	{
		super(context);
	
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightRect = new Rect();
		
		selectedView = null;
		imageSpacing = 0;
		animationType = TransitionType.FadeIn;
		
		// Keeps two pages on each side of the current one attached.
		this.setOffscreenPageLimit(2);
		maxImageWidth = 0;
		maxImageHeight = 0;
		
		imageLoadingStyle = null;
		imageScaling = null;
		
		autoScrollHandler = null;
		autoScrollDelay = 0;
		
		scrolledToStart = false;
	}
	
	/**
	 * With highlighting off the selection is not stored, so nothing is drawn. requestLayout is
	 * needed because the border rectangle is only computed in onLayout.
	 */
	private void highlightView(View view)
	{
		if (!highlightEnabled)
			return;
		
		selectedView = view;
		requestLayout();
		this.invalidate();
	}
	
	@Override
	public final void release()
	{
		stopAutoScroll();
		this.setAdapter(null);
	}
	
	public final void startAutoScroll(float delay)
	{
		autoScrollDelay = delay;
		
		// A delay of 0 disables auto-advance and stops it if it is running. While it is running,
		// another delay only changes the stored value; it applies at the next reschedule.
		if (autoScrollDelay == 0)
			stopAutoScroll();
		
		// A non-null handler means a task is already queued, so a second one is not posted.
		if (autoScrollDelay == 0 || autoScrollHandler != null)
			return;
		
		autoScrollHandler = new Handler();
		autoScrollTask = new AutoAdvanceRunnable(this);
		
		autoScrollHandler.postDelayed(autoScrollTask, Math.round(autoScrollDelay * 1000));
	}
	
	public final void setPickerHeight(int height)
	{
		ViewGroup.LayoutParams prms = this.getLayoutParams();
		
		if (prms != null)
		{
			prms.height = height;
		}
	}
	
	/**
	 * Clearing the handler is what lets a later startAutoScroll schedule again.
	 */
	public final void stopAutoScroll()
	{
		if (autoScrollHandler != null)
		{
			autoScrollHandler.removeCallbacks(autoScrollTask);
			autoScrollHandler = null;
			autoScrollTask = null;
		}
	}
	
	/**
	 * Wraps to the start: with 4 pages and current 3, 4 % 4 = 0 scrolls smoothly back to the first
	 * page.
	 */
	final void showNextImage()
	{
		int current = this.getCurrentItem();
		PagerAdapter adapter = this.getAdapter();
		
		if (adapter != null)
		{
			int count = adapter.getCount();
			
			if (count > 0)
			{
				current = current + 1;
				this.setCurrentItem(current % count, true);
			}
		}
	}
	
	/**
	 * Drawing after the children puts the border on top of the selected page. Colour and width are
	 * read from the public fields on each draw, so changes show on the next frame.
	 */
	@Override
	protected void dispatchDraw (Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		if (selectedView != null)
		{
			highlightPaint.setColor(highlightColor);
			highlightPaint.setStrokeWidth(highlightWidth);
			canvas.drawRect(highlightRect, highlightPaint);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		Object tag = viewItems.get(view);
		
		// A click on an unmapped view, or with no listener, neither reports nor highlights.
		if (tag != null && listener != null)
		{
			listener.onSelect(this, tag);
			highlightView(view);
		}
	}
	
	private float horizontalMovement;
	private float verticalMovement;
	private float lastTouchX;
	private float lastTouchY;
	
	/**
	 * On every event it first stops the parent from taking the gesture. During a move it totals
	 * absolute distance since the down event, and once vertical exceeds horizontal it lets the
	 * parent intercept, so a vertical scroller can take over. Example: moves of dx 3, dy 5 give 5
	 * > 3, which hands the gesture to the parent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		ViewParent viewParent = this.getParent();
		viewParent.requestDisallowInterceptTouchEvent(true);

		switch (ev.getAction())
		{
		  case MotionEvent.ACTION_DOWN:
		    horizontalMovement = verticalMovement = 0;
		    lastTouchX = ev.getX();
		    lastTouchY = ev.getY();
		    break;
	
		  case MotionEvent.ACTION_MOVE:
	
		    float curX = ev.getX();
		    float curY = ev.getY();
		    horizontalMovement += Math.abs(curX - lastTouchX);
		    verticalMovement += Math.abs(curY - lastTouchY);
		    lastTouchX = curX;
		    lastTouchY = curY;
	
		    if (verticalMovement > horizontalMovement)
		    {
		      this.getParent().requestDisallowInterceptTouchEvent(false);
		    }
	
		    break;
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!scrolledToStart)
		{
			scrolledToStart = true;
			scrollTo(0, 0);
		}
		
	  super.onLayout(changed, l, t, r, b);
	  
	  if (selectedView != null)
	  {
	  	// Insets by half the stroke so the stroke stays inside the view: width 4 gives 2, while
	  	// width 1 gives 0 through integer division.
	  	int adjust = highlightWidth / 2;
	  	highlightRect.left = selectedView.getLeft() + adjust;
	  	highlightRect.bottom = selectedView.getBottom() - adjust;
	  	highlightRect.top = selectedView.getTop() + adjust;
	  	highlightRect.right = selectedView.getRight() - adjust;
	  }
	}
	
	/**
	 * Any scroll, including the one auto-advance causes, restarts the countdown from zero.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (autoScrollHandler != null)
		{
			autoScrollHandler.removeCallbacks(autoScrollTask);
			autoScrollHandler.postDelayed(autoScrollTask, Math.round(autoScrollDelay * 1000));
		}
	}
	
	/**
	 * Touch is refused when all pages fit side by side. The first page's width fraction stands for
	 * every page: 0.3 × 3 pages = 0.9 < 1, so false is returned and the pager cannot be dragged.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent ev)
	{
		PagerAdapter adapter = this.getAdapter();
		
		if (adapter == null)
		{
			return super.onTouchEvent(ev);
		} 
		else
		{
			int count = adapter.getCount();
			
			if (count == 0)
			{
				return super.onTouchEvent(ev);
			} 
			else
			{
				float width = adapter.getPageWidth(0);
				
				if (width * count < 1)
				{
					return false;
				}
				else
				{
					return super.onTouchEvent(ev);
				}
			}
		}
	}
	
	public void setImageSpacing(int spacing)
	{
		this.setPageMargin(spacing);
		this.imageSpacing = spacing;
	}
	
	/**
	 * Null lists or lists of different sizes are ignored and the old content stays. On success it
	 * shows page 0 without animation and re-arms the scroll-to-start in onLayout.
	 */
	public void setImages(ArrayList keys, ArrayList views)
	{
		if (keys == null || views == null || keys.size() != views.size())
			return;
		
		viewItems.clear();
		
		imageViews = views;
		itemKeys = keys;
		
		PagerAdapter adapter = this.getAdapter();
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		} 
		else
		{
			adapter = new ImagePagerAdapter(this);
			this.setAdapter(adapter);
		}
		
		setCurrentItem(0, false);
		scrolledToStart = false;
	}
	
	public void setImagesWithUrls(ArrayList keys, ArrayList urls)
	{
		if (keys == null || urls == null || keys.size() != urls.size())
			return;
		
		viewItems.clear();
		
		// URLs go into the same field as views; the adapter decides how to use them.
		imageViews = urls;
		itemKeys = keys;
		
		PagerAdapter adapter = this.getAdapter();
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		} 
		else
		{
			adapter = new ImagePagerAdapter(this);
			this.setAdapter(adapter);
		}
		
		setCurrentItem(0, false);
		scrolledToStart = false;
	}
	
	public void setImagesWithViews(ArrayList modelObjects, ArrayList views, int selectIndex)
	{
		if (modelObjects == null || views == null || modelObjects.size() != views.size())
			return;
		
		// An out-of-range index, such as -1, leaves any earlier highlight in place.
		if (selectIndex >= 0 && selectIndex < views.size())
		{
			highlightView((View) views.get(selectIndex));
		}
		
		viewItems.clear();
		
		imageViews = views;
		itemKeys = modelObjects;
		
		PagerAdapter adapter = this.getAdapter();
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		} 
		else
		{
			adapter = new ImagePagerAdapter(this);
			this.setAdapter(adapter);
		}
		
		setCurrentItem(0, false);
		scrolledToStart = false;
	}
	
	/**
	 * An existing adapter is notified so the pages are rebuilt with the new fraction. Without an
	 * adapter the value waits for the first setImages* call.
	 */
	public void setSingleImageWidthFraction(float fraction)
	{
		singleImageWidthFraction = fraction;
		PagerAdapter adapter = this.getAdapter();
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
}
