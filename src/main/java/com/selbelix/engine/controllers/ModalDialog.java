/*
 * Non-cancelable message dialog with up to two buttons whose presses, plus show and dismiss
 * events, are reported to a ModalDialogListener together with the caller's data object.
 * dismissSafely holds a dismissal back until the dialog counts as shown: onShow marks it shown at
 * once, or after delaySeconds through ModalDialogTimer, and markShown then carries out any pending
 * dismiss.
 */
package com.selbelix.engine.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ResStyle;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.widget.CrystalButton;

import org.holoeverywhere.app.Dialog;

public final class ModalDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener
{
	public Object data;
	/**
	 * Seconds after showing before a dismissSafely call can take effect; 0 or less means at once.
	 * It is read in onShow, so set it before show().
	 */
	public int delaySeconds;
	public ModalDialogListener listener;
	boolean shown;
	boolean dismissPending;
	
	public ModalDialog(String content, String yesButton, Context context)
	{
		this(content, yesButton, null, context);
	}

	public ModalDialog(String content, String yesButton, String noButton, Context context)
	{
		super(context, android.R.style.Theme_NoTitleBar);
		setContentView(LayoutResources.modaldialogcontroller);
		listener = null;
		delaySeconds = 0;
		shown = false;
		dismissPending = false;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.windowAnimations = ResStyle.ModalDialogAnimation;
		
		TextView tv = (TextView) findViewById(ViewIdResources.textviewContent);
		tv.setText(content);
		
		CrystalButton button = (CrystalButton) findViewById(ViewIdResources.button);
		// A null label hides the button with GONE, so the three-argument constructor gives a
		// dialog with only the confirm button.
		if (yesButton != null)
		{
			button.setTintColor(0xff2b2b2b);
			button.setText(yesButton);
			button.setOnClickListener(new ModalConfirmClickListener(this));
		}
		else
		{
			button.setVisibility(View.GONE);
		}
		
		button = (CrystalButton) findViewById(ViewIdResources.cancelButton);
		if (noButton != null)
		{
			button.setTintColor(0xff2b2b2b);
			button.setText(noButton);
			button.setOnClickListener(new ModalCancelClickListener(this));
		}
		else
		{
			button.setVisibility(View.GONE);
		}
		setOnShowListener(this);
		setOnDismissListener(this);
		setCancelable(false);
	}

	/**
	 * Reports the press but leaves the dialog open; closing it is up to the listener.
	 */
	final void confirm()
	{
		if (listener != null)
		{
			listener.onConfirmed(this, data);
		}
	}

	final void decline()
	{
		if (listener != null)
		{
			listener.onCancelled(this, data);
		}
	}

	final void markShown()
	{
		shown = true;
		if (dismissPending)
		{
			dismissSafely();
		}
	}
	
	// soft dismiss that is safe
	public final void dismissSafely()
	{
		if (!shown)
		{
			dismissPending = true;
		}
		else
		{
			dismiss();
		}
	}
	
	public final void onDismiss(DialogInterface dialog)
	{
		if (listener != null)
		{
			listener.onDismissed(data);
		}
	}

	public final void onShow(DialogInterface dialog)
	{
		if (listener != null)
		{
			listener.onShown(this, data);
		}
		if (delaySeconds > 0)
		{
			// Resets shown so a dismissSafely call during the delay is only recorded; delaySeconds
			// 2 hands 2000 ms to the timer, whose run calls markShown.
			shown = false;
			new ModalDialogTimer(this, delaySeconds * 1000);
		}
		else
		{
			markShown();
		}
	}
}
