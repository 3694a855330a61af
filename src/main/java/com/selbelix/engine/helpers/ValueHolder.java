/*
 * Mutable box that lets a method return an extra value.
 */
package com.selbelix.engine.helpers;

public final class ValueHolder { 

    public ValueHolder() {
        this(null);
    }

    public ValueHolder(Object o) {
        value = o;
    }

    public Object value;
}
