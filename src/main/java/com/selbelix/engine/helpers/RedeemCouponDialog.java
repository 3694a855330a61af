package com.selbelix.engine.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selbelix.engine.AppDialog;
import com.selbelix.engine.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.EditText;

/**
 * coupon redeem dialog implementation
 *
 */
public final class RedeemCouponDialog extends AppDialog {
	
	/** edit field for coupon */
	protected EditText couponInput;

	/** coupon listener to handle actions */
	public CouponListener listener = null;
	
	/** applied coupon to check if dialog is reopened in remove mode */
	public String coupon = null;
	
	/** true while a redeem request is in progress */
	protected boolean processing = false;
	
	/** actual dialog reference */
	protected AlertDialog dialog = null;
	
	/** progress hide */
	private void resetProgress() {
		// This only undoes what submit showed. The dialog must already be created.
		if (processing) {
			View progress = dialog.findViewById(R.id.progressBar);
			progress.setVisibility(View.GONE);
			Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			confirm.setEnabled(true);
		}
	}

	/* (non-Javadoc)
	 * @see com.selbelix.engine.AppDialog#createView(org.holoeverywhere.LayoutInflater)
	 */
	@Override
	public View createView(LayoutInflater factory) {
		return factory.inflate(R.layout.redeemcouponcontroller, null);
	}

	@SuppressWarnings("deprecation")
	final void updateRedeemButton() {
		final Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Redeem stays disabled while the coupon field is empty.
		if (couponInput.length() == 0) {
			confirm.setEnabled(false);
		}
		else {
			confirm.setEnabled(true);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		processing = false;
		View progress = view.findViewById(R.id.progressBar);
		progress.setVisibility(View.GONE);
		couponInput = (EditText)view.findViewById(R.id.editText);
		couponInput.addTextChangedListener(new CouponTextWatcher(this));
	}
	
	/* (non-Javadoc)
	 * @see com.selbelix.engine.AppDialog#createDialog(android.content.Context)
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog createDialog(Context context) {
		setTitle("Redeem Coupon");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        LayoutInflater factory = LayoutInflater.from(context);
        View v = createView(factory);
        if (v != null) {
        	// View setup runs before the dialog exists, so the text watcher is attached before any
        	// typing.
        	onViewCreated(v, null);
        }
        builder.setView(v);
        // The listeners are null because onShow replaces the button click handlers, so pressing
        // Redeem does not dismiss the dialog by itself.
        builder.setPositiveButton("Redeem", null);
        builder.setNegativeButton("Cancel", null);
        dialog = builder.create();
		return dialog;
	}
	
	/**
	 * closes dialog and notifies listener
	 */
	public final void close() {
		// The listener's onClose runs after dismiss, so it sees the dialog already closed.
		resetProgress();
		hideInputMethod(couponInput);
		dialog.dismiss();
		// notify listener at this point
		if (listener != null) {
			listener.onClose();
		}
	}

	/** sets coupon code to dialog */
	public final void setCoupon(String value) {
		final String previousCoupon = coupon;
		this.coupon = value;

		// hide progress anyway, but keep dialog opened
		resetProgress();

		// The dialog closes only when a new non-null coupon differs from the previous one; null or
		// the same code only hides progress and leaves it open.
		if (value != null && !value.equals(previousCoupon)) {
			close();
		}
	}
	
	/**
	 * submit code
	 */
	final void submit() {
		// Without a listener nothing happens and the button stays enabled.
		if (listener != null) {
			processing = true;
			// disable confirmation button
			final Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			confirm.setEnabled(false);
			
			// disable input method here
			hideInputMethod(couponInput);

			// show progress
			View progress = dialog.findViewById(R.id.progressBar);
			progress.setVisibility(View.VISIBLE);
			// notify listener
			listener.onRedeem(couponInput.getText().toString());
		}
	}

	/** confirms coupon removal */
	final void confirmRemove() {
		// With no applied coupon, cancelling just closes the dialog; otherwise the user chooses
		// between removing and keeping the coupon.
		if (coupon == null) {
			// just close the dialog if it no associated coupon
			close();
		}
		else {
			hideInputMethod(couponInput);
			// ask user to confirm remove
			AlertDialog.Builder alert = new AlertDialog.Builder(dialog.getContext());
			alert.setMessage("Would you like to remove existing coupon?");
			alert.setPositiveButton("Remove", new RemoveConfirmListener(this));
			alert.setNegativeButton("Keep", new KeepCouponListener(this));
			alert.show();
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		final Button confirm = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    	// The button starts disabled because the field is empty when shown; the text watcher
    	// enables it once text is typed.
    	confirm.setEnabled(false);
		confirm.setOnClickListener(new RedeemClickListener(this));
	
		// if cancel is clicked, it could mean close or remove coupon
		Button cancel = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		cancel.setOnClickListener(new CancelClickListener(this));
	
	    // always use custom handler for cancel coupon
		this.dialog.setOnCancelListener(new CancelListener(this));
	}
}
