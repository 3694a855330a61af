/*
 * Shows a full-size overlay with a centred spinner over a container and counts how many callers
 * want it. show adds the overlay on the first call and raises the count on every call. hide lowers
 * the count, or zeroes it when immediate, and at zero fades the overlay out over 300 ms before a
 * RemoveViewRunnable takes it out of the container. Because findIndicator skips overlays whose
 * count is zero, a show during that fade builds a new overlay instead of reviving the old one. The
 * module variants find the module's NavigationController and use it as the container.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selbelix.engine.AnimationResources;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ProgressBar;

public class OverlayActivityIndicator extends FrameLayout
{
	/**
	 * Number of show calls not yet matched by hide; zero marks an overlay that is leaving.
	 */
	protected int referenceCount;
	protected ProgressBar progressBar;
	
	public OverlayActivityIndicator(Context context)
	{
		super(context);
	}
	
	public OverlayActivityIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public OverlayActivityIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Lets callers raise the overlay again after adding other children to the container.
	 */
	public static void bringToFront(ViewGroup container)
	{
		if (container != null)
		{
			OverlayActivityIndicator view = findIndicator(container);
			
			if (view != null)
			{
				container.bringChildToFront(view);
			}
		}
	}
	
	public static void show(ViewGroup container, OverlayStyle style)
	{
		if (container == null)
			return;
		
		OverlayActivityIndicator indicatorView = findIndicator(container);
		
		// Reuses an overlay that is still shown; one fading out after its last hide is left to go.
		// The style only applies when the overlay is created; later calls just add a reference.
		if (indicatorView == null)
		{
			indicatorView = new OverlayActivityIndicator(container.getContext());
			indicatorView.referenceCount = 0;
			
			// The styles differ only in background: opaque white, translucent black, or fully
			// transparent. Each adds the same centred spinner.
			if (style == OverlayStyle.SimpleWithWhiteBackground)
			{
				indicatorView.setBackgroundColor(Color.WHITE);
				android.widget.FrameLayout.LayoutParams spinnerParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				spinnerParams.gravity = Gravity.CENTER;
				indicatorView.progressBar = new ProgressBar(indicatorView.getContext());
				indicatorView.addView(indicatorView.progressBar, spinnerParams);
				indicatorView.progressBar.setVisibility(View.VISIBLE);
			}
			else if (style == OverlayStyle.BlackOverlay)
			{
				indicatorView.setBackgroundColor(0x80000000);
				android.widget.FrameLayout.LayoutParams spinnerParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				spinnerParams.gravity = Gravity.CENTER;
				indicatorView.progressBar = new ProgressBar(indicatorView.getContext());
				indicatorView.addView(indicatorView.progressBar, spinnerParams);
				indicatorView.progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				indicatorView.setBackgroundColor(0x00FFFFFF);
				android.widget.FrameLayout.LayoutParams spinnerParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				spinnerParams.gravity = Gravity.CENTER;
				indicatorView.progressBar = new ProgressBar(indicatorView.getContext());
				indicatorView.addView(indicatorView.progressBar, spinnerParams);
				indicatorView.progressBar.setVisibility(View.VISIBLE);
			}
			
			// MATCH_PARENT makes the overlay cover the whole container, and bringChildToFront
			// places it over the siblings already there.
			ViewGroup.LayoutParams overlayParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			container.addView(indicatorView, overlayParams);
			container.bringChildToFront(indicatorView);
		}
		
		// Two show calls leave the count at 2, so two plain hides are needed before the overlay
		// leaves.
		++indicatorView.referenceCount;
	}
	
	public static void hide(ViewGroup container)
	{
		hide(container, false);
	}
	
	/**
	 * An immediate hide drops every pending reference at once: with a count of 3, hide(false)
	 * leaves 2 and keeps the overlay, while hide(true) sets 0 and starts the removal.
	 */
	public static void hide(ViewGroup container, boolean immediately)
	{
		if (container == null)
			return;
		
		OverlayActivityIndicator indicatorView = findIndicator(container);
		
		// A container with no shown overlay is left unchanged, so an extra hide cannot push the
		// count below zero.
		if (indicatorView == null || indicatorView.referenceCount <= 0)
			return;
		
		if (!immediately)
		{
			--indicatorView.referenceCount;
		}
		else
		{
			indicatorView.referenceCount = 0;
		}
		
		if (indicatorView.referenceCount == 0)
		{
			TransitionType animation = TransitionType.FadeOut;
			Runnable task = new RemoveViewRunnable(container, indicatorView);
			
			if (animation.equals(TransitionType.None))
			{
				indicatorView.post(task);
			}
			else
			{
				Animation anim = null;
				
				if (animation.equals(TransitionType.FadeOut))
				{
					// With FadeOut, removal runs from PostAnimationListener once the fade ends,
					// not right away.
					anim = AnimationUtils.loadAnimation(indicatorView.getContext(), AnimationResources.fade_out);
				}
				
				if (anim != null)
				{
					anim.setDuration(300L);
					anim.setAnimationListener(new PostAnimationListener(indicatorView, task));
					indicatorView.startAnimation(anim);
				}
			}
		}
	}
	
	/**
	 * Does nothing if the module, its activity controller or that controller's navigation
	 * controller is null.
	 */
	public static void hideForModule(Module module)
	{
		if (module != null)
		{
			ViewController controller = ModuleManager.getInstance().findActivityModule(module);
			
			if (controller != null)
			{
				NavigationController navController = controller.navigationController;
				
				if (navController != null)
					hide(navController, false);
			}
		}
	}
	
	/**
	 * Resolves the container the same way as hideForModule, so a show and a hide for one module
	 * act on the same overlay.
	 */
	public static void showForModule(Module module, OverlayStyle style)
	{
		if (module != null)
		{
			ViewController controller = ModuleManager.getInstance().findActivityModule(module);
			
			if (controller != null)
			{
				NavigationController navController = controller.navigationController;
				
				if (navController != null)
					show(navController, style);
			}
		}
	}
	
	/**
	 * Returns the first indicator among the direct children that is still shown, or null if there
	 * is none. One whose last hide is fading it out is about to be removed and is skipped.
	 */
	private static OverlayActivityIndicator findIndicator(ViewGroup container)
	{
		// Only direct children are searched; an overlay nested deeper is not found.
		for (int i = 0; i < container.getChildCount(); ++i)
		{
			View child = container.getChildAt(i);
			
			if (child instanceof OverlayActivityIndicator && ((OverlayActivityIndicator)child).referenceCount > 0)
			{
				return (OverlayActivityIndicator)child;
			}
		}
		
		return null;
	}
}
