/*
 * Runnable posted after every fetch, whether it failed or not; its run takes no action.
 */
package com.selbelix.engine.cart.xmlfetch;

final class EndNotifier implements Runnable {
    final CartXmlFetcher fetcher;

    EndNotifier(CartXmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void run() {
    }
}
