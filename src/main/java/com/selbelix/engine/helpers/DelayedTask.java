package com.selbelix.engine.helpers;

import android.os.Handler;
import android.os.Message;

/**
 * simple delayed task implementation
 *
 */
public class DelayedTask implements Runnable {
	/** data passed to task */
	protected Object data;
	
	/**
	 * creates delayed task with delay
	 * @param delay delay in ms
	 */
	public DelayedTask(int delay) {
		data = null;
		// The handler binds to the constructing thread's looper, so that thread needs a looper,
		// and run() executes there after the delay.
		Handler handler = new TaskHandler(this);
		handler.sendMessageDelayed(new Message(), delay);
	}
	
	/**
	 * creates delayed task holding data to run
	 * @param data data object available to the task
	 */
	public DelayedTask(Object data) {
		// This constructor only stores data and schedules nothing.
		this.data = data;
	}
	
	/**
	 * task run action, does nothing by default
	 */
	@Override
	public void run() {
	}
}
