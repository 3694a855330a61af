/*
 * Pairs a queued callback and its argument with the owning ImageRequest.
 */
package com.selbelix.engine.general;

final class PendingRequest {
    ImageCallback callback;
    final ImageRequest owner;
    Object argument;
    
    PendingRequest(final ImageRequest owner) {
        this.owner = owner;
    }
}
