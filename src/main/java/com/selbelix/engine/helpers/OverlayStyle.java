package com.selbelix.engine.helpers;

/**
 * Style used when displaying a default indicator that shows an action is now
 * executing with an overlay that makes the backgroudn darker, having the
 * spinning progress icon and a white label which you can set to be Loading...
 * or whatever you need.
 * 
 */
public enum OverlayStyle {
    /**
     * Simple progress spinner
     */
    Simple, /**
             * Simple progress spinner on a white background circle
             */
    SimpleWithWhiteBackground, /**
                                * Makes the all background black with oppacity,
                                * having the spinning progress icon and a white
                                * label which you can set to be Loading... or
                                * whatever you need.
                                */
    BlackOverlay;

}
