/*
 * Shows one fixed label and colors the selected item's text with a configurable color. The
 * constructor attaches a SpinnerItemSelectedListener, which reads textColor each time the
 * selection callback fires. Clicks are passed to the parent view instead of opening a dropdown.
 */
package com.selbelix.engine.modules.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Spinner;

final class CouponSpinner extends Spinner {
	
	final OrderCouponView couponView;
	
	/**
	 * Read by SpinnerItemSelectedListener when a selection is reported, so a change only shows on
	 * the next selection callback.
	 */
	protected int textColor = Color.BLACK;
	
	
	public CouponSpinner(OrderCouponView couponView, Context context) {
		super(context);
		this.couponView = couponView;
		setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
	}
	
	
	final void setItemTextColor(int color) {
		textColor = color;
	}
	
	
	/**
	 * Swaps in a one-entry adapter and selects it, so the spinner always displays exactly this
	 * label.
	 */
	final void setLabel(String label) {
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[]{label}));
		setSelection(0);
	}
	
	
	/**
	 * Super is not called, so the spinner's own dropdown never shows and the parent view gets the
	 * click instead.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public final boolean performClick() {
		// Clicks are handled by the parent view
		((View)getParent()).performClick();
		return true;
	}
	
}
