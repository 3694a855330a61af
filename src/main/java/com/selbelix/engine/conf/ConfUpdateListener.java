/*
 * Callbacks a ConfUpdater reports to: an error with its Throwable, or completion with a changed
 * flag.
 */
package com.selbelix.engine.conf;

public interface ConfUpdateListener {
	public abstract void onConfUpdateError(ConfUpdater sender, Throwable errorDetails);
	public abstract void onConfUpdated(ConfUpdater sender, boolean changed);
}
