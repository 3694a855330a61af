/*
 * Wraps delivery data as a DataMap, sharing any map passed in uncopied.
 */
package com.selbelix.engine.cart.model;

import java.util.HashMap;

public final class DeliveryRecord extends DataMap {
    public DeliveryRecord() {
    }

    public DeliveryRecord(HashMap<String, Object> map) {
        super(map);
    }
}
