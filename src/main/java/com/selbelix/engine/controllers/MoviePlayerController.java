/*
 * Plays a video from a URL in its own activity. launch packs the URL and loop flag into the
 * Intent, and onCreate reads them back, attaches a MediaController to the VideoView and starts
 * playback. A black overlay indicator is shown over the root view while loading. The prepared
 * listener receives the same controller and root view.
 */
package com.selbelix.engine.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbelix.engine.BaseActivity;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.OverlayStyle;

import org.holoeverywhere.widget.FrameLayout;


public class MoviePlayerController extends BaseActivity {
	
	protected String contentUrl;
	protected boolean videoLoop;
	

	
	public static void launch(String aUrl, boolean aVideoLoop, Context aContext) {
		Intent i = new Intent(aContext, MoviePlayerController.class);
		// These extra keys must match the ones read in onCreate. A mismatch silently falls back to
		// null and false.
		i.putExtra("ContentUrl", aUrl);
		i.putExtra("VideoLoop", aVideoLoop);
        aContext.startActivity(i);
	}
	
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(LayoutResources.movieplayercontroller);
        FrameLayout rootVG = (FrameLayout)findViewById(ViewIdResources.rootViewgroup);
        VideoView videoView = (VideoView)findViewById(ViewIdResources.videoView);
        
        this.contentUrl = getIntent().getStringExtra("ContentUrl");
        this.videoLoop = getIntent().getBooleanExtra("VideoLoop", false);

        // The controller is anchored to the video view so that its playback controls are placed
        // over it.
        MediaController mc = new MediaController(this);
        mc.setAnchorView(videoView);
        videoView.setOnPreparedListener(new MoviePlayerPreparedListener(this, mc, rootVG));
        
		final Uri lUrl = Uri.parse(contentUrl);
		videoView.setMediaController(mc);
		videoView.setVideoURI(lUrl);
		videoView.requestFocus();
		videoView.start();

		OverlayActivityIndicator.show(rootVG, OverlayStyle.BlackOverlay);
    }
	
}
