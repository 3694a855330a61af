/*
 * Runs when the MediaPlayer is ready: shows the media controls for 5000 ms, turns on looping when
 * the controller's videoLoop flag is set, and hides the overlay activity indicator on the layout.
 */
package com.selbelix.engine.controllers;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.selbelix.engine.helpers.OverlayActivityIndicator;

import org.holoeverywhere.widget.FrameLayout;

final class MoviePlayerPreparedListener implements MediaPlayer.OnPreparedListener {
	final MoviePlayerController controller;
	private final MediaController mediaController;
	private final FrameLayout layout;

	MoviePlayerPreparedListener(MoviePlayerController controller, MediaController mediaController,
			FrameLayout layout) {
		super();
		this.controller = controller;
		this.mediaController = mediaController;
		this.layout = layout;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		mediaController.show(5000);
		// Looping is set only here, at preparation, so videoLoop must be set before the player
		// prepares.
		if (controller.videoLoop) {
			mp.setLooping(true);
		}
		OverlayActivityIndicator.hide(layout);
	}
}
