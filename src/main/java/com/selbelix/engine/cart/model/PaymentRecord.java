/*
 * Wraps payment data as a DataMap, sharing any map passed in uncopied.
 */
package com.selbelix.engine.cart.model;

import java.util.HashMap;

public final class PaymentRecord extends DataMap {
    public PaymentRecord() {
    }

    public PaymentRecord(HashMap<String, Object> map) {
        super(map);
    }
}
