// Stand-in for HoloEverywhere's LayoutInflater (library not served): an android LayoutInflater
// that finds the framework's widgets by their short tag names.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {
	private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.view."};

	protected LayoutInflater(android.view.LayoutInflater original, Context context) {
		super(original, context);
	}

	public static LayoutInflater from(Context context) {
		return new LayoutInflater(android.view.LayoutInflater.from(context), context);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context context) {
		return new LayoutInflater(this, context);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				return createView(name, prefix, attrs);
			} catch (ClassNotFoundException e) {
			}
		}
		return super.onCreateView(name, attrs);
	}
}
