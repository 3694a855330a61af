/*
 * Removes the given indicator from the given ViewGroup when run, so the removal can be passed
 * around as a Runnable.
 */
package com.selbelix.engine.helpers;

import android.view.ViewGroup;

final class RemoveViewRunnable implements Runnable {
    private final ViewGroup group;

    RemoveViewRunnable(ViewGroup group, OverlayActivityIndicator indicator) {
        this.group = group;
        this.indicator = indicator;
    }

    public final void run() {
        group.removeView(indicator);
    }

    private final OverlayActivityIndicator indicator;
}
