/*
 * Advances a HorizontalImagePicker by one image, then posts the picker's own auto-scroll task
 * again, so scrolling repeats until that task is removed from the handler.
 */
package com.selbelix.engine.helpers;

final class AutoAdvanceRunnable implements Runnable {
	
	final HorizontalImagePicker picker;
	
	/**
	 * Runnable callback for automatically scrolling the view.
	 * 
	 * @param view
	 */
	AutoAdvanceRunnable(HorizontalImagePicker view) {
		super();
		this.picker = view;
	}

	@Override
	public final void run() {
		this.picker.showNextImage();
		
		// The delay is converted to whole milliseconds, for example 2.5 becomes 2500.
		this.picker.autoScrollHandler.postDelayed(this.picker.autoScrollTask, 
				Math.round(this.picker.autoScrollDelay * 1e3f));	
	}
}
