/*
 * Plays the video at the configured ContentUrl when it gets an "Action" message with "Start",
 * looping if VideoLoop is true. Nothing happens without a URL or a current activity.
 */
package com.selbelix.engine.modules.action;

import android.app.Activity;

import com.selbelix.engine.controllers.MoviePlayerController;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.ActionModule;
import com.selbelix.engine.modules.Module;

public class ShowVideoAction extends ActionModule {
    @Override
    public final void dispatchMessage(final String message,
            final Object content, final Module sender) {
        if (message.equals("Action")) {
            final String action = (String) content;
            // Other messages and other action values are ignored.
            if ((action != null) && action.equals("Start")) {
                String url = (String) getModuleData().conf.get("ContentUrl");
                if (url != null) {
                    final Activity activity = AppDelegate.getInstance().getCurrentActivity();
                    if (activity != null) {
                        // A missing or unconvertible VideoLoop plays once.
                        Boolean loop = ValueConverter.toBoolean(getModuleData().conf
                                .get("VideoLoop"));
                        if (loop == null) {
                            loop = false;
                        }
                        MoviePlayerController.launch(url, loop, activity);
                    }
                }
            }
        }
    }

    /**
     * Nothing is set up; all configuration is read when each Start arrives.
     */
    @Override
    public final void initialize() {
    }
}
