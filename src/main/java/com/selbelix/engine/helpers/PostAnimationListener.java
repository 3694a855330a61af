/*
 * Runs an action on a view's message queue once an animation finishes, and ignores the start and
 * repeat events.
 */
package com.selbelix.engine.helpers;

import android.view.View;
import android.view.animation.Animation;

/**
 * Posts an action to a view when an animation ends.
 */
final class PostAnimationListener implements Animation.AnimationListener {

    private final View view;
    private final Runnable action;

    PostAnimationListener(View view, Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Posting defers the action until after this callback returns instead of running it inside
        // the animation callback.
        view.post(action);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
