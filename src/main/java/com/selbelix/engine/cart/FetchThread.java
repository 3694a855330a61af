/*
 * Runs a fetcher's fetch method on its own thread; CartFetcher.start creates and starts it.
 */
package com.selbelix.engine.cart;

final class FetchThread extends Thread {
	final CartFetcher fetcher;

	FetchThread(CartFetcher fetcher) {
		super();
		this.fetcher = fetcher;
	}

	@Override
	public final void run() {
		this.fetcher.fetch();
	}
}
