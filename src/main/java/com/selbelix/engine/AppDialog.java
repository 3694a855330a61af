/*
 * Base for dialogs that subclasses build by overriding createDialog. show then applies the stored
 * title, registers this object as the show listener and lets the window resize for the soft
 * keyboard before displaying it. The hooks createView, onViewCreated and onShow do nothing by
 * default.
 */
package com.selbelix.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;

public class AppDialog implements DialogInterface.OnShowListener
{
	//region Members
	
	protected String title;
	
	//endregion
	
	//region Static Methods
	
	public static void hideInputMethod(View view)
	{
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	//endregion
	
	//region Methods
	
	public final void setTitle(String title)
	{
		this.title = title;
	}
	
	public View createView(LayoutInflater inflater)
	{
		return null;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		
	}
	
	public Dialog createDialog(Context context)
	{
		return null;
	}
	
	/** Note: do not override! */
	@SuppressLint("NewApi")
	public final void show(Context context)
	{
		Dialog dialog = createDialog(context);
		// The default createDialog returns null, which makes show do nothing.
		if (dialog != null)
		{
			// A null title leaves whatever title createDialog set.
			if (title != null)
				dialog.setTitle(title);
			dialog.setOnShowListener(this);
			// The window shrinks above an open soft keyboard instead of being covered by it.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.show();
		}
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		
	}
	
	//endregion
}
