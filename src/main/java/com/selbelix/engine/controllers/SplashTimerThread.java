/*
 * Counts splash time in 100 ms sleeps while the controller's autoAdvance flag is set, then posts
 * finishSplash to the controller's handler, even after an interrupt.
 */
package com.selbelix.engine.controllers;

final class SplashTimerThread extends Thread {
	
	final SplashScreenController controller;
	
	SplashTimerThread(SplashScreenController controller) {
		super();
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		int slept = 0;
		try {
			final int tick = 100;
			while (this.controller.autoAdvance && slept < this.controller.displayMillis) {
				Thread.sleep(tick);
				// A tick counts only if autoAdvance is still set after the sleep, so with
				// displayMillis 250 the loop sleeps three times and stops at 300.
				if (this.controller.autoAdvance) {
					slept += tick;
				}
			}				
		} catch (InterruptedException ex) {
			//pass
		} finally {
			this.controller.handler.post(new SplashFinishRunnable(this));
		}
	}

}
