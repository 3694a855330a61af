/*
 * Runnable posted once the fetch's input stream is open; its run takes no action.
 */
package com.selbelix.engine.cart.xmlfetch;

final class StartNotifier implements Runnable {

    final CartXmlFetcher fetcher;

    StartNotifier(CartXmlFetcher fetcher) {
        this.fetcher = fetcher;
    }


    @Override
    public final void run() {
    }

}
