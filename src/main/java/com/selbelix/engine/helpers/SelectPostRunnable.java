/*
 * Posted task that hands the selected field to its selection listener.
 */
package com.selbelix.engine.helpers;

final class SelectPostRunnable implements Runnable {
	final SelectItemListener listener;
	
	SelectPostRunnable(SelectItemListener listener) {
		this.listener = listener;
	}
	@Override
	public final void run() {
		listener.field.selectionListener.onSelected(listener.field);
	}

}
