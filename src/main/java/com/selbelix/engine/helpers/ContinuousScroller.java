package com.selbelix.engine.helpers;

/**
 * Re-posts itself to the carousel and steps it on every run.
 */
public final class ContinuousScroller implements Runnable {

    final iCarousel carousel;

    protected ContinuousScroller(iCarousel carousel) {
        super();
        this.carousel = carousel;
    }

    @Override
    public final void run() {
        // call later
        carousel.post(this);

        carousel.step();
    }

}
