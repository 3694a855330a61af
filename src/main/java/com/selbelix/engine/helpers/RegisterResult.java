/*
 * Outcome of one registration post: response body or error text.
 */
package com.selbelix.engine.helpers;

final class RegisterResult {

    public String error;
    public String data;
    final GcmManager manager;

    RegisterResult(GcmManager manager) {
        this.manager = manager;

    }
}
