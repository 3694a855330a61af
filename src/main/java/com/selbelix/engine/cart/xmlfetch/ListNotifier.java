/*
 * Passes a posted list to the fetcher's addItems when the handler runs it, after converting the
 * held data with ValueConverter.toList.
 */
package com.selbelix.engine.cart.xmlfetch;

import com.selbelix.engine.helpers.DelayedTask;
import com.selbelix.engine.helpers.ValueConverter;

final class ListNotifier extends DelayedTask {

    final CartXmlFetcher fetcher;

    ListNotifier(CartXmlFetcher fetcher, Object data) {
        super(data);
        this.fetcher = fetcher;
    }

    @Override
    public final void run() {
        fetcher.addItems(ValueConverter.toList(this.data));
    }

}
