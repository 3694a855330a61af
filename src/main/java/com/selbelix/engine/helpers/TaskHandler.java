/*
 * Runs its DelayedTask on each message, on the looper of the thread that created it.
 */
package com.selbelix.engine.helpers;

import android.os.Handler;
import android.os.Message;

/**
 * task handler delegate
 *
 */
final class TaskHandler extends Handler {
	final DelayedTask task;
	
	TaskHandler(DelayedTask task) {
		this.task =task;
	}

	@Override
	public final void handleMessage(Message msg) {
		task.run();
	}
}
