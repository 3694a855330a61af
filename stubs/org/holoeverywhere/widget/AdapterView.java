// Stand-in for HoloEverywhere's AdapterView (library not served): the framework class.
package org.holoeverywhere.widget;

import android.content.Context;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {
	public AdapterView(Context context) {
		super(context);
	}
}
