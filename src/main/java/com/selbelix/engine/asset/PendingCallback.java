/*
 * One listener and its argument waiting on the LoadRequest it references.
 */
package com.selbelix.engine.asset;

final class PendingCallback {
	LoadCallback listener;
	Object argument;
	final LoadRequest request;
	
	PendingCallback(LoadRequest request) {
		this.request = request;
	}
}
