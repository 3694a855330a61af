/*
 * Lets a customization's value field scroll its own text by keeping the enclosing views from
 * stealing the gesture from finger down until the finger lifts.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import org.holoeverywhere.widget.TextView;

/**
 * Value field of a customization. Its text scrolls inside the field, so while a finger is down
 * the scrolling parents are asked not to take the touch over.
 */
final class TouchInterceptTextView extends TextView {

	final ItemCustomizationsView customizationsView;

	
	TouchInterceptTextView(ItemCustomizationsView customizationsView, Context context) {
		super(context);
		this.customizationsView = customizationsView;
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The request goes to the parent of the customizations view, not to this field's own
		// parent. requestDisallowInterceptTouchEvent is then passed up through every ancestor from
		// there.
		ViewParent parent = customizationsView.getParent();
		if (parent != null) {
			int action = event.getActionMasked();
			// Released again when the finger lifts or the gesture is cancelled.
			parent.requestDisallowInterceptTouchEvent(
					action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		}
		// The TextView's own handling still runs, so the field scrolls and takes clicks as usual.
		return super.onTouchEvent(event);
	}

}
