/*
 * Wraps an address as a DataMap; the map constructor shares the caller's map uncopied.
 */
package com.selbelix.engine.cart.model;

import java.util.HashMap;

public final class AddressRecord extends DataMap {
    public AddressRecord() {
    }

    public AddressRecord(HashMap<String, Object> map) {
        super(map);
    }
}
