/*
 * Wraps a cart action whose Type and Value entries Cart.applyAction reads.
 */
package com.selbelix.engine.cart.model;

import java.util.HashMap;

public final class CartAction extends DataMap {
    public CartAction() {
    }

    public CartAction(HashMap<String, Object> map) {
        super(map);
    }
}
