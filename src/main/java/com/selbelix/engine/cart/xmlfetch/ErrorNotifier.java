/*
 * Passes the caught exception to the fetcher's onError when the handler runs it, casting the held
 * data to Throwable.
 */
package com.selbelix.engine.cart.xmlfetch;

import com.selbelix.engine.helpers.DelayedTask;

final class ErrorNotifier extends DelayedTask {
    final CartXmlFetcher fetcher;

    ErrorNotifier(CartXmlFetcher fetcher, Object data) {
        super(data);
        this.fetcher = fetcher;
    }

    @Override
    public final void run() {
        fetcher.onError((Throwable) data);
    }
}
