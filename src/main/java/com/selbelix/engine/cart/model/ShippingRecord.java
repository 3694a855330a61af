/*
 * Wraps shipping data as a DataMap, sharing any map passed in uncopied.
 */
package com.selbelix.engine.cart.model;

import java.util.HashMap;

public final class ShippingRecord extends DataMap {
    public ShippingRecord() {
    }

    public ShippingRecord(HashMap<String, Object> map) {
        super(map);
    }
}
