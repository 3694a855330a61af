/*
 * An untyped DataMap record that always starts with an empty map.
 */
package com.selbelix.engine.cart.model;

public final class GenericRecord extends DataMap {
    public GenericRecord() {
    }
}
