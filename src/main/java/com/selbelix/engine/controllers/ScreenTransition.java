/*
 * Swaps the views of a NavigationController, with an optional animation for each direction.
 * Callers in this package set rootView, visibleView, incomingView and outgoingView, may call
 * setAnimations, and then call runTransition. The back part puts rootView at the bottom and
 * dismisses outgoingView, and the forward part attaches incomingView on top and detaches
 * visibleView. When a part is animated, its last step waits for the animation's end through the
 * listener and runnable classes, and a containing BaseActivity is kept busy in between.
 */
package com.selbelix.engine.controllers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selbelix.engine.BaseActivity;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.helpers.OverlayActivityIndicator;

final class ScreenTransition {
	
	final NavigationController navigationController;
	
	ViewController rootView;
	
	ViewController visibleView;
	
	ViewController incomingView;
	
	ViewController outgoingView;
	
	private Animation forwardAnimation;
	
	private Animation backAnimation;
	
	public ScreenTransition(NavigationController navigationController) {
		this.navigationController = navigationController;
		this.forwardAnimation = null;
		this.backAnimation = null;
		this.rootView = null;
		this.visibleView = null;
		this.incomingView = null;
		this.outgoingView = null;
	}
		
	/**
	 * Index 0 puts the root view under the other children, so the outgoing view animates over it.
	 */
	private void addRootView() {
		if (this.rootView != null) {
			this.navigationController.addView(this.rootView.view, 0);
		}
	}
	
	private View attachIncomingView() {
		View v = null;
		if (this.incomingView != null) {
			v = this.navigationController.createView(this.incomingView);
			this.navigationController.addView(v);
			// Keeps the overlay activity indicator above the view that was just added.
			OverlayActivityIndicator.bringToFront(this.navigationController);
		}
		return v;
	}
	
	final void detachVisibleView() {
		if (this.visibleView != null) {
			this.visibleView.onAppear();
			this.navigationController.removeView(this.visibleView.view);
		}
	}
	
	/**
	 * Zero keeps whatever animation is already set, and a null animation makes that direction
	 * switch views at once, as does a direction without its outgoing or incoming view.
	 */
	public final void setAnimations(int forward, int back) {
		if (forward != 0) {
			this.forwardAnimation = AnimationUtils.loadAnimation(this.navigationController.getContext(), forward);
		}
		if (back != 0) {
			this.backAnimation = AnimationUtils.loadAnimation(this.navigationController.getContext(), back);
		}
	}

	final void dismissOutgoing() {
		if (this.outgoingView != null) {
			OverlayActivityIndicator.hide(navigationController, true);
			this.outgoingView.onAppear();
			this.navigationController.removeView(this.outgoingView.view);
			NavigationController.releaseViewController(this.outgoingView);
		}		
	}

	public final void runTransition() {
		// run back transition
		if (this.backAnimation == null || this.outgoingView == null) {
			this.addRootView();
			this.dismissOutgoing();
		} else {
			BaseActivity baseActivity = this.navigationController.getContainingBaseActivity();
			// With both directions animated, beginBusy is called twice, once per animation, and
			// each runnable calls endBusy once when its animation ends.
			if (baseActivity != null) {
				baseActivity.beginBusy();
			}
			this.addRootView();
			View outgoingV = null;
			if (this.outgoingView != null) {
				outgoingV = this.outgoingView.view;
			}
			this.backAnimation.setAnimationListener(new ExitAnimationListener(this, baseActivity));
			outgoingV.startAnimation(this.backAnimation);
		}
		
		// run forward transition
		if (this.forwardAnimation == null || this.incomingView == null) {
			this.detachVisibleView();
			this.attachIncomingView();
		} else {
			BaseActivity baseActivity = this.navigationController.getContainingBaseActivity();
			if (baseActivity != null) {
				baseActivity.beginBusy();
			}
			// Here the visible view stays until the entry animation ends, so the incoming view
			// animates over it.
			View incomingV = this.attachIncomingView();
			this.forwardAnimation.setAnimationListener(new EntryAnimationListener(this, baseActivity));
			incomingV.startAnimation(this.forwardAnimation);
		}
	}

}
