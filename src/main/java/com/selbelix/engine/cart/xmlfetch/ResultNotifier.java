/*
 * Passes one posted item, held as DelayedTask data, to the fetcher's addItem when the handler runs
 * it.
 */
package com.selbelix.engine.cart.xmlfetch;

import com.selbelix.engine.helpers.DelayedTask;

final class ResultNotifier extends DelayedTask {

    final CartXmlFetcher fetcher;

    ResultNotifier(CartXmlFetcher fetcher, Object data) {
        super(data);
        this.fetcher = fetcher;
    }

    @Override
    public final void run() {
        fetcher.addItem(this.data);
    }
}
