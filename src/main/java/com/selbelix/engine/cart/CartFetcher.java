/*
 * Base for cart fetchers that produce items on a background thread and pass them to a CartListener
 * in batches. start creates the item buffer and launches a FetchThread that calls fetch; fetch
 * code then feeds results through addItem or addItems and ends the run with finish or onError. The
 * items buffer doubles as the running flag: it is non-null while a run is active and null after
 * finish, onError or stop, and isFinished reports exactly that.
 */
package com.selbelix.engine.cart;

import android.os.Handler;

import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.helpers.NotificationHelper;

import java.util.ArrayList;

public class CartFetcher implements CartSource {
	public CartListener listener;

	protected boolean hasMore;
	/**
	 * Bound to the Looper of the thread that constructs the fetcher; stop and isFinished discard
	 * anything queued on it.
	 */
	protected Handler handler = new Handler();
	protected Thread worker = null;
	protected int attempts = 0;

	public int maxItems = 25;
	/**
	 * Items per listener batch. With the default 1, every addItem is delivered at once; -1 turns
	 * batching off, so everything waits for finish.
	 */
	public int batchSize = 1;
	protected ArrayList items = null;
	/**
	 * Cleared by stop, and by isFinished once the run has ended.
	 */
	public ShippingRecord result = null;

	@Override
	public final ShippingRecord getResult() {
		return this.result;
	}

	/**
	 * Only valid during a run; outside one, items is null and this throws NullPointerException.
	 */
	public final void addItem(Object item) {
		this.items.add(item);
		if (batchSize != -1) {
			if (this.items.size() >= this.batchSize) {
				if (this.listener != null) {
					this.listener.onItems(this, this.items);
				}
				// The listener gets the live list and it is cleared right after, so a listener
				// must copy anything it keeps.
				this.items.clear();
			}
		}
	}

	/**
	 * Ends the run without onComplete, so hasMore is never reported for a failed run.
	 */
	public final void onError(Throwable error) {
		if (this.listener != null) {
			this.listener.onError(error);
		}
		this.items = null;
	}

	public final void addItems(ArrayList items) {
		this.items.addAll(items);
		if (batchSize != -1) {
			if (this.items.size() >= this.batchSize) {
				if (this.listener != null) {
					this.listener.onItems(this, this.items);
				}
				this.items.clear();
			}
		}
	}

	@Override
	public void start() {
		// A start while a run is still active is ignored; attempts counts runs until stop or a
		// finished isFinished resets it.
		if (this.items == null) {
			this.attempts += 1;
			this.hasMore = false;
			this.items = new ArrayList();
			this.worker = new FetchThread(this);
			this.worker.start();
		}
	}

	@Override
	public final boolean isFinished() {
		this.handler.removeCallbacksAndMessages(null);
		if (this.items == null) {
			this.attempts = 0;
			this.result = null;
			return true;
		}
		return false;
	}

	@Override
	public void stop() {
		this.handler.removeCallbacksAndMessages(null);
		if (this.items != null) {
			this.items.clear();
			this.items = null;
		}
		this.attempts = 0;
		this.result = null;
	}

	/**
	 * Runs on the FetchThread. The base version only shows a warning, and only when the object is
	 * exactly CartFetcher rather than a subclass.
	 */
	protected void fetch() {
		if (this.getClass().equals(CartFetcher.class)) {
			// subclasses must override this
			NotificationHelper.showIfEnabled("Object is of abstract base class CartFetcher", "Error");
		}
	}

	/**
	 * Flushes the remaining items, possibly none, before onComplete reports the hasMore flag.
	 * Then it ends the run.
	 */
	public void finish() {
		if (this.listener != null) {
			this.listener.onItems(this, this.items);
		}
		this.items.clear();
		if (this.listener != null) {
			this.listener.onComplete(this, this.hasMore);
		}
		this.items = null;
	}
}
