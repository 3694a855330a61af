/*
 * Receives a fetcher's failures, its item batches and its final completion with the has-more flag.
 */
package com.selbelix.engine.cart;

import java.util.ArrayList;

public interface CartListener {
	abstract void onError(Throwable error);

	abstract void onItems(CartFetcher fetcher, ArrayList items);

	abstract void onComplete(CartFetcher fetcher, boolean hasMore);
}
