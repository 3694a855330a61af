/*
 * Calls the fetcher's finish when the handler runs it; it is posted only when the fetch did not
 * fail.
 */
package com.selbelix.engine.cart.xmlfetch;

final class FinishNotifier implements Runnable {

    final CartXmlFetcher fetcher;

    FinishNotifier(CartXmlFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void run() {
        fetcher.finish();
    }
}
